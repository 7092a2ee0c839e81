/*
 * Reads a bundled resource as a sequence of readUTF key/value pairs and copies the loading text
 * and the three command names it recognises into the given AppInfo. Unknown keys are read and
 * ignored.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringLoader
{
    private String endMarker = "_EOD";

    // Reads key/value UTF pairs until the end marker key
    protected final void loadAppStrings(AppInfo appInfo)
    {
        InputStream stream = null;
        DataInputStream dataStream = null;
        try
        {
            stream = getClass().getResourceAsStream("/jmm_appString.jmc");

            dataStream = new DataInputStream(stream);
            String key;
            // The loop ends only at a key equal to endMarker. A stream that ends earlier throws
            // EOFException, which the catch prints, and values already set stay in place. A
            // missing resource makes the first read throw, so nothing is set.
            while (!(key = dataStream.readUTF()).equals(this.endMarker))
            {
                String value = dataStream.readUTF();
                if (key.equals("APP_LOADING"))
                {
                    appInfo.setLoadingText(value);
                }
                else if (key.equals("APP_BACK_CMD_NAME"))
                {
                    appInfo.backCmdName = value;
                }
                else if (key.equals("APP_EXIT_CMD_NAME"))
                {
                    appInfo.exitCmdName = value;
                }
                else if (key.equals("PREV_JMM_DOC_CMD_NAME"))
                {
                    appInfo.prevDocCmdName = value;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Both closes are guarded by stream, so a missing resource skips them; a failing close
            // is printed without stopping the other.
            if (stream != null)
            {
                try
                {
                    dataStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
