/*
 * Paints a loaded image as a widget's background, fitted by a mode picked from the "fit" string.
 * readProperties loads the image and picks the mode. applyFit then pre-scales the image to the app
 * bounds or sets the scroll origin. paintOverlay draws the result and switches to an offset,
 * scrolled draw when the image exceeds the area and a scroll bar exists. dataChanged drops a
 * loaded image and reloads it through readProperties(null); reset also evicts its file from
 * ImageCache.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackgroundImage extends Widget {
	/**
	 * fitMode is the index of the matching entry here, so the array order defines the numbers used
	 * in applyFit and paintOverlay.
	 */
	private static final String FIT_MODES[] = { "center", "repeating", "rescaling", "top-left", "rescaling center" };
	private Image image;
	private int fitMode = 0; // center

	public BackgroundImage(ExecActor actor) {
		super(actor);
	}

	/**
	 * Nearest-neighbour scaling in two passes, columns then rows, each drawn through a one-pixel
	 * clip with the source shifted so the wanted column or row lands under it. Example: srcWidth
	 * 100 to width 200 gives step 32768 (0.5); j runs 16384, 49152, 81920, so destination columns
	 * 0, 1, 2 take source columns 0, 0, 1. A zero width or height divides by zero.
	 */
	private static Image scaleImage(Image src, int width, int height) {
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		Image dst;
		Graphics g;

		dst = Image.createImage(width, srcHeight);
		g = dst.getGraphics();

		// 16.16 fixed-point step through the source columns
		int step = (srcWidth << 16) / width;
		// Starting j at half a step samples the middle of each source span instead of its left
		// edge.
		for (int i = 0, j = step / 2; i < width; i++, j += step) {
			g.setClip(i, 0, 1, srcHeight);
			g.drawImage(src, i - (j >> 16), 0, Graphics.TOP | Graphics.LEFT);
		}

		src = dst;
		dst = Image.createImage(width, height);
		g = dst.getGraphics();

		step = (srcHeight << 16) / height;
		for (int i = 0, j = step / 2; i < height; i++, j += step) {
			g.setClip(0, i, width, 1);
			g.drawImage(src, 0, i - (j >> 16), Graphics.TOP | Graphics.LEFT);
		}

		return dst;
	}

	protected final void paintOverlay(Graphics g, int[] area) {
		if (image == null) {
			// Without an image only the loading text is drawn, and only once finished is set.
			if (finished) {
				drawLabel(g, area[0] + 2, area[1] + 2, loadingText);
			}
			return;
		}

		int iw = image.getWidth(), ih = image.getHeight();
		int tx = area[0], ty = area[1];
		int w = area[2], h = area[3];

		// A zero-height area takes the app height, written back into area so later steps and
		// callers see it.
		if (h == 0) {
			area[3] = h = app.getBounds().getValues()[3];
		}

		// Under a non-root host, clip to the area's origin extended to the app's width and height
		// less one.
		if (!host.isRoot()) {
			int[] appBounds = app.getBounds().getValues();
			savedBounds[0] = area[0];
			savedBounds[1] = area[1];
			savedBounds[2] = appBounds[2] - 1;
			savedBounds[3] = appBounds[3] - 1;
			setClip(g, savedBounds);
		}

		// Oversized image with a scroll bar: draw it shifted by the scroll origin and paint a bar
		// for each draggable axis.
		if ((ih > h || iw > w) && scrollBar != null) {
			g.drawImage(image, tx - originX, ty - originY, Graphics.LEFT | Graphics.TOP);
			if (scrollBar.getVerticalDraggable()) {
				scrollBar.paintScrollBar(ty + ih, area, g, true);
			}
			if (scrollBar.getHorizontalDraggable()) {
				scrollBar.paintScrollBar(tx + iw, area, g, false);
			}
		}
		else {
			switch (fitMode) {
			case 1: {
				// Tiles from the area origin; the last row and column may be partly cut off by the
				// clip.
				for (int i = 0; i < w; i += iw) {
					for (int j = 0; j < h; j += ih) {
						g.drawImage(image, i + tx, j + ty, Graphics.LEFT | Graphics.TOP);
					}
				}
				break;
			}
			// Rescaling already matches the app size, so it and top-left draw at the area origin.
			case 2:
			case 3: {
				g.drawImage(image, area[0], area[1], Graphics.LEFT | Graphics.TOP);
				break;
			}

			// Centre and rescaling center land here; e.g. w 240, iw 100 puts the image at tx + 70.
			default:
				g.drawImage(image, (w - iw) / 2 + tx, (h - ih) / 2 + ty, Graphics.LEFT | Graphics.TOP);
			}
		}

		// Records the drawn area in bounds and restores the host's clip for later painting.
		if (!host.isRoot()) {
			bounds[0] = area[0];
			bounds[1] = area[1];
			bounds[2] = area[2];
			bounds[3] = area[3];
			int[] hostBounds = host.getBounds();
			savedBounds[0] = hostBounds[0];
			savedBounds[1] = hostBounds[1];
			savedBounds[2] = hostBounds[2];
			savedBounds[3] = hostBounds[3];
			host.setClip(g, savedBounds);
		}
	}

	public final void reset() {
		ImageCache.cache.remove(view.getAttribute("FileName"));
		image = null;
		super.reset();
	}

	/**
	 * Reloads only when an image was held; always reports true.
	 */
	public final boolean dataChanged() {
		finished = false;
		if (image != null) {
			image = null;
			readProperties(null);
			requestRepaint();
		}
		return true;
	}

	public final void onImageLoaded(Image image) {
		finished = false;
		this.image = image;
		applyFit();
		requestRepaint();
	}

	/**
	 * Rescaling stretches to the app size, while rescaling center keeps the aspect ratio. Example:
	 * app 240x320, image 120x80 gives scaleX 2 and scaleY 4, so the result is 240x160. Center mode
	 * sets the origin so an oversized image scrolls from its middle; e.g. iw 400 on width 240
	 * gives originX 80.
	 */
	private void applyFit() {
		if (image != null && (fitMode == 2 || fitMode == 0 || fitMode == 4)) {
			int[] appBounds = app.getBounds().getValues();
			int iw = image.getWidth(), ih = image.getHeight();

			if (fitMode == 2) {
				// An oversized image with a scroll bar keeps its size and scrolls instead.
				if ((ih > appBounds[3] || iw > appBounds[2]) && scrollBar != null) {
					return;
				}

				image = scaleImage(image, appBounds[2], appBounds[3]);
			}
			else if (fitMode == 4) {
				if ((ih > appBounds[3] || iw > appBounds[2]) && scrollBar != null) {
					return;
				}

				float scaleX = (float) appBounds[2] / iw;
				float scaleY = (float) appBounds[3] / ih;

				if (scaleX < scaleY) {
					image = scaleImage(image, appBounds[2], (int) (ih * scaleX + 0.5f));
				}
				else {
					image = scaleImage(image, (int) (iw * scaleY + 0.5f), appBounds[3]);
				}
			}
			else if (fitMode == 0) {
				originX = (iw - appBounds[2]) / 2;
				originY = (ih - appBounds[3]) / 2;
			}
		}
	}

	protected final void readProperties(String property) {
		// Loads only on the full read (null property) while no image is held, so repeated reads
		// keep the fitted image.
		if (property == null && image == null) {
			image = loadImage(view.getAttribute("FileName"));
			scrollStep = 10;
			String fit = view.getString("fit");
			int idx = 0;
			// No match leaves mode 0 (center); a later match would override an earlier one.
			for (int i = 0; i < FIT_MODES.length; i++) {
				if (FIT_MODES[i].equals(fit)) {
					idx = i;
				}
			}
			fitMode = idx;
			applyFit();
		}
		super.readProperties(property);
	}

}
