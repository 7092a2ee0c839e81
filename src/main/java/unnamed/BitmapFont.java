/*
 * Loads a bitmap font from a resource: a table of characters with advance widths, followed by a
 * PNG strip that holds every glyph side by side. The strip is cut into one image per glyph. The
 * three parallel arrays (chars, advances, glyphs) are then sorted together by character, so
 * findGlyph can binary-search them. toIndices, drawGlyphs and measureWidth all map text to glyphs
 * through findGlyph.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    public final void load(int resourceId, ContentController controller) throws IOException {
        // When the resource yields no bytes, nothing is parsed and the arrays stay unset.
        byte data[] = controller.getResourceBytes(resourceId, false);
        if(data != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            parseFont(new DataInputStream(stream));
            stream.close();
        }
    }

    private void parseFont(DataInputStream in) throws IOException {
        // The first int is either the header marker or, when there is no header, the glyph count
        // itself.
        int count = in.readInt();
        // an optional header precedes the glyph count
        if(count == magic) {
            in.readByte();
            height = in.readByte();
            count = in.readInt();
        }
        chars = new char[count];
        glyphs = new Image[count];
        advances = new byte[count];
        for(int i = 0; i < count; i++) {
            chars[i] = in.readChar();
            advances[i] = in.readByte();
        }

        // The PNG data is length-prefixed: an int with its byte count comes first.
        byte png[] = new byte[in.readInt()];
        in.read(png, 0, png.length);
        Image strip = Image.createImage(png, 0, png.length);
        if(strip != null) {
            height = strip.getHeight();
            strip.getWidth();
            // cut the strip image into one image per glyph
            int x = 0;
            for(int i = 0; i < count; i++) {
                byte advance = advances[i];
                // Zero-width glyphs get no image and don't move x, so the strip only holds
                // positive-width glyphs, in table order. For example, advances 4, 0 and 6 place
                // glyph 0 at x 0–3 and glyph 2 at x 4–9.
                if(advance > 0) {
                    int rgb[] = new int[advance * height];
                    strip.getRGB(rgb, 0, advance, x, 0, advance, height);
                    try {
                        glyphs[i] = Image.createRGBImage(rgb, advance, height, true);
                    }
                    catch(Exception exception) {
                        exception.printStackTrace();
                    }
                    x += advance;
                }
            }

            // sort by character so findGlyph can search binarily
            for(int i = 0; i < count; i++) {
                // This exchange sort runs only after slicing, because slicing depends on the
                // file's order. Every swap moves all three arrays together, so they stay aligned
                // by index.
                for(int j = i + 1; j < count; j++)
                    if(chars[j] < chars[i]) {
                        char c = chars[i];
                        chars[i] = chars[j];
                        chars[j] = c;
                        byte advance = advances[i];
                        advances[i] = advances[j];
                        advances[j] = advance;
                        Image glyph = glyphs[i];
                        glyphs[i] = glyphs[j];
                        glyphs[j] = glyph;
                    }

            }

        }
    }

    public final int[] toIndices(String s) {
        int indices[] = new int[s.length()];
        for(int i = 0; i < indices.length; i++) {
            indices[i] = findGlyph(s.charAt(i));
        }

        return indices;
    }

    public final void drawGlyphs(Graphics graphics, int indices[], int x, int y) {
        for(int k = 0; k < indices.length; k++) {
            int glyph = indices[k];
            // A glyph with no image is skipped and adds no width to the pen position.
            if(glyph != -1 && glyphs[glyph] != null) {
                graphics.drawImage(glyphs[glyph], x, y, Graphics.TOP | Graphics.LEFT);
                x += advances[glyph];
            }
        }

    }

    // Returns the glyph index of c, or the last glyph if c is missing.
    private int findGlyph(char c) {
        int low = -1;
        int high = chars.length;
        while(high - low > 1) {
            // The search keeps chars[low] < c <= chars[high]. For example, with chars {a,c,e} and
            // c='c': mid=1 gives high=1; then mid=0 gives low=0; the loop stops and returns 1.
            int mid = high + low >> 1;
            if(chars[mid] < c) {
                low = mid;
                continue;
            }
            high = mid;
        }
        return high == chars.length || chars[high] != c ? chars.length - 1 : high;
    }

    public final int getHeight() {
        return height;
    }

    public final int measureWidth(String s) {
        int width = 0;
        // Sums advances from the end of the string. A character that isn't found counts at the
        // width of the last sorted glyph.
        for(int j = s.length(); j-- > 0;) {
            char c = s.charAt(j);
            width += advances[findGlyph(c)];
        }

        return width;
    }

    private static int magic = 0xa1b1c1d1;
    private int height;
    private char chars[];
    private byte advances[];
    private Image glyphs[];

}
