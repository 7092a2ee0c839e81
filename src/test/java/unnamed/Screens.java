/*
 * Test helpers that read the running content's canvas: a pixel snapshot, a text actor's lines, and
 * a PNG file of the snapshot.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

/** Renders the content canvas as the phone would show it. */
public final class Screens {
	/**
	 * Paints the canvas into an off-screen MIDP image and copies its pixels into an RGB
	 * BufferedImage, which drops alpha.
	 */
	public static BufferedImage render(Object canvas) throws Exception {
		GameCanvas c = (GameCanvas) canvas;
		int w = c.getWidth(), h = c.getHeight();
		Image image = Image.createImage(w, h);
		c.paint(image.getGraphics());
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		result.setRGB(0, 0, w, h, rgb, 0, w);
		return result;
	}

	/** The lines a text actor shows, once it shows them. */
	public static String text(Object canvas, String actor) throws Exception {
		// Reads the private lines field of the actor's player by reflection, polling every 20 ms
		// for up to 2 s; null if it stays unset.
		Field lines = TextItem.class.getDeclaredField("lines");
		lines.setAccessible(true);
		for (int i = 0; i < 100; i++) {
			Object shown = lines.get(((GameCanvas) canvas).app.findExecAction(actor).player);
			if (shown != null) {
				return shown.toString();
			}
			Thread.sleep(20);
		}
		return null;
	}

	public static void save(Object canvas, String path) throws Exception {
		ImageIO.write(render(canvas), "png", new File(path));
	}
}
