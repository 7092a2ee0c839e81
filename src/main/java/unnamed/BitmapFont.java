package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    public final void load(int i, ContentController contentcontroller) throws IOException {
        byte abyte0[] = contentcontroller.getResourceBytes(i, false);
        if(abyte0 != null) {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            parseFont(datainputstream);
            bytearrayinputstream.close();
        }
    }

    private void parseFont(DataInputStream datainputstream) throws IOException {
        int i = datainputstream.readInt();
        // an optional header precedes the glyph count
        if(i == magic) {
            datainputstream.readByte();
            height = datainputstream.readByte();
            i = datainputstream.readInt();
        }
        chars = new char[i];
        glyphs = new Image[i];
        advances = new byte[i];
        for(int i1 = 0; i1 < i; i1++) {
            chars[i1] = datainputstream.readChar();
            advances[i1] = (byte)datainputstream.readByte();
        }

        byte abyte0[] = new byte[datainputstream.readInt()];
        datainputstream.read(abyte0, 0, abyte0.length);
        Image image = Image.createImage(abyte0, 0, abyte0.length);
        if(image != null) {
            height = image.getHeight();
            image.getWidth();
            // cut the strip image into one image per glyph
            int i2 = 0;
            for(int j2 = 0; j2 < i; j2++) {
                byte byte0 = advances[j2];
                if(byte0 > 0) {
                    int l2 = byte0 * height;
                    int ai[] = new int[l2];
                    image.getRGB(ai, 0, byte0, i2, 0, byte0, height);
                    try {
                        glyphs[j2] = Image.createRGBImage(ai, byte0, height, true);
                    }
                    catch(Exception exception) {
                        exception.printStackTrace();
                    }
                    i2 += byte0;
                }
            }

            // sort by character so findGlyph can search binarily
            for(int l = 0; l < i; l++) {
                for(int i1 = l + 1; i1 < i; i1++)
                    if(chars[i1] < chars[l]) {
                        char c = chars[l];
                        chars[l] = chars[i1];
                        chars[i1] = c;
                        byte byte2 = advances[l];
                        advances[l] = advances[i1];
                        advances[i1] = byte2;
                        Image image2 = glyphs[l];
                        glyphs[l] = glyphs[i1];
                        glyphs[i1] = image2;
                    }

            }

        }
    }

    public final int[] toIndices(String s) {
        int ai[] = new int[s.length()];
        for(int i = 0; i < ai.length; i++) {
            int j = s.charAt(i);
            ai[i] = findGlyph((char)j);
        }

        return ai;
    }

    public final void drawGlyphs(Graphics graphics, int ai[], int i, int j) {
        for(int k = 0; k < ai.length; k++) {
            int l = ai[k];
            if(l != -1 && glyphs[l] != null) {
                graphics.drawImage(glyphs[l], i, j, 20);
                i += advances[l];
            }
        }

    }

    // Returns the glyph index of c, or the last glyph if c is missing.
    private int findGlyph(char c) {
        int i = -1;
        int j = chars.length;
        while(j - i > 1) {
            int k = j + i >> 1;
            if(chars[k] < c) {
                i = k;
                continue;
            }
            j = k;
        }
        return j == chars.length || chars[j] != c ? chars.length - 1 : j;
    }

    public final int getHeight() {
        return height;
    }

    public final int measureWidth(String s) {
        int i = 0;
        for(int j = s.length(); j-- > 0;) {
            char c = s.charAt(j);
            int k = advances[findGlyph(c)];
            i += k;
        }

        return i;
    }

    private static int magic = 0xa1b1c1d1;
    private int height;
    private char chars[];
    private byte advances[];
    private Image glyphs[];

}
