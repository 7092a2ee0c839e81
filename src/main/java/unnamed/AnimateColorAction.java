/*
 * Animates colours by parsing hexadecimal strings into packed RGB numbers and interpolating
 * between two of them, one channel at a time.
 */
package unnamed;

import java.util.Vector;

public final class AnimateColorAction extends AbstractElement {

    protected AnimateColorAction(ContentController controller) {
        super(controller, "AnimateColor");
    }

    protected final void parseValues(Vector list) {
        float parsed[] = new float[list.size()];
        for(int i = 0; i < parsed.length; i++) {
            String s = (String)list.elementAt(i);
            try {
                // Each value is read as base-16 text, and text that fails to parse becomes 0. For
                // example, "ff8000" parses to 16744448.
                parsed[i] = (int)Long.parseLong(s, 16);
            }
            catch(Exception exception) {
                parsed[i] = 0.0F;
            }
        }

        setValues(parsed);
    }

    // Values are packed RGB colours; each 8-bit channel is interpolated separately.
    protected final float interpolate(float t, float times[], float vals[]) {
        int fromColor = (int)vals[0];
        int toColor = (int)vals[1];
        // Only the first two keyframes and times are used. Red, green and blue are each
        // interpolated on their own, truncated to int and shifted back into place, so no channel
        // carries into its neighbour.
        return (int)interpolate(t, times[0], times[1], fromColor >> 16 & 0xff, toColor >> 16 & 0xff) << 16
                | (int)interpolate(t, times[0], times[1], fromColor >> 8 & 0xff, toColor >> 8 & 0xff) << 8
                | (int)interpolate(t, times[0], times[1], fromColor & 0xff, toColor & 0xff);
    }
}
