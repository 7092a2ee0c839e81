package unnamed;

import java.util.Vector;

public final class AnimateColorAction extends AbstractElement {

    protected AnimateColorAction(ContentController contentcontroller) {
        super(contentcontroller, "AnimateColor");
    }

    protected final void parseValues(Vector vector) {
        float af[] = new float[vector.size()];
        for(int i = 0; i < af.length; i++) {
            String s = (String)vector.elementAt(i);
            try {
                af[i] = (int)Long.parseLong(s, 16);
            }
            catch(Exception exception) {
                af[i] = 0.0F;
            }
        }

        setValues(af);
    }

    // Values are packed RGB colours; each 8-bit channel is interpolated separately.
    protected final float interpolate(float f, float af[], float af1[]) {
        int frame = (int)af1[0];
        int target = (int)af1[1];
        return (int)interpolate(f, af[0], af[1], frame >> 16 & 0xff, target >> 16 & 0xff) << 16
                | (int)interpolate(f, af[0], af[1], frame >> 8 & 0xff, target >> 8 & 0xff) << 8
                | (int)interpolate(f, af[0], af[1], frame & 0xff, target & 0xff);
    }
}
