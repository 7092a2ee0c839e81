/*
 * Runnable that sends one SMS text message. url and text must be set before run. Send failures are
 * printed, and the connection is closed afterwards with close errors ignored.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender implements Runnable
{
  protected String url;
  protected String text;

  public final void run()
  {
    MessageConnection connection = null;
    try
    {
      // url is a wireless-messaging address, so Connector returns a MessageConnection; "text" asks
      // it for a TextMessage.
      connection = (MessageConnection)Connector.open(url);

      TextMessage message = (TextMessage)connection.newMessage("text");

      message.setPayloadText(text);

      connection.send(message);
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    finally
    {
      if (connection != null)
      {
        try
        {
          connection.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
  }
}
