package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackgroundImage extends Widget {
	private static final String FIT_MODES[] = { "center", "repeating", "rescaling", "top-left", "rescaling center" };
	private Image image;
	private int fitMode = 0; // center

	public BackgroundImage(ExecActor ea) {
		super(ea);
	}

	private static Image scaleImage(Image src, int width, int height) {
		int w1 = src.getWidth();
		int h1 = src.getHeight();
		Image dst;
		Graphics g;

		dst = Image.createImage(width, h1);
		g = dst.getGraphics();

		// 16.16 fixed-point step through the source columns
		int dh = (w1 << 16) / width;
		for (int i = 0, j = dh / 2; i < width; i++, j += dh) {
			g.setClip(i, 0, 1, h1);
			g.drawImage(src, i - (j >> 16), 0, Graphics.TOP | Graphics.LEFT);
		}

		src = dst;
		dst = Image.createImage(width, height);
		g = dst.getGraphics();

		dh = (h1 << 16) / height;
		for (int i = 0, j = dh / 2; i < height; i++, j += dh) {
			g.setClip(0, i, width, 1);
			g.drawImage(src, 0, i - (j >> 16), Graphics.TOP | Graphics.LEFT);
		}

		return dst;
	}

	protected final void paintOverlay(Graphics g, int[] a) {
		if (image == null) {
			if (finished) {
				drawLabel(g, a[0] + 2, a[1] + 2, loadingText);
			}
			return;
		}

		int iw = image.getWidth(), ih = image.getHeight();
		int tx = a[0], ty = a[1];
		int w2 = a[2], h2 = a[3];

		if (h2 == 0) {
			a[3] = h2 = app.getBounds().getValues()[3];
		}

		if (!host.isVisible()) {
			int[] d = app.getBounds().getValues();
			savedBounds[0] = a[0];
			savedBounds[1] = a[1];
			savedBounds[2] = d[2] - 1;
			savedBounds[3] = d[3] - 1;
			paintContent2(g, savedBounds);
		}

		if ((ih > h2 || iw > w2) && scrollBar != null) {
			g.drawImage(image, tx - originX, ty - originY, Graphics.LEFT | Graphics.TOP);
			if (scrollBar.getVerticalDraggable()) {
				scrollBar.paintScrollBar(ty + ih, a, g, true);
			}
			if (scrollBar.getHorizontalDraggable()) {
				scrollBar.paintScrollBar(tx + iw, a, g, false);
			}
		}
		else {
			switch (fitMode) {
			case 1: {
				for (int i = 0; i < w2; i += iw) {
					for (int j = 0; j < h2; j += ih) {
						g.drawImage(image, i + tx, j + ty, Graphics.LEFT | Graphics.TOP);
					}
				}
				break;
			}
			case 2:
			case 3: {
				g.drawImage(image, a[0], a[1], Graphics.LEFT | Graphics.TOP);
				break;
			}

			default:
				g.drawImage(image, (w2 - iw) / 2 + tx, (h2 - ih) / 2 + ty, Graphics.LEFT | Graphics.TOP);
			}
		}

		if (!host.isVisible()) {
			bounds[0] = a[0];
			bounds[1] = a[1];
			bounds[2] = a[2];
			bounds[3] = a[3];
			int[] d = host.getBounds();
			savedBounds[0] = d[0];
			savedBounds[1] = d[1];
			savedBounds[2] = d[2];
			savedBounds[3] = d[3];
			host.paintContent2(g, savedBounds);
		}
	}

	public final void reset() {
		ImageCache.cache.remove(view.getAttribute("FileName"));
		image = null;
		super.reset();
	}

	public final boolean isReady() {
		finished = false;
		if (image != null) {
			image = null;
			onTitle(null);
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

	private void applyFit() {
		if (image != null && (fitMode == 2 || fitMode == 0 || fitMode == 4)) {
			int[] d = app.getBounds().getValues();
			int iw = image.getWidth(), ih = image.getHeight();

			if (fitMode == 2) {
				if ((ih > d[3] || iw > d[2]) && scrollBar != null) {
					return;
				}

				image = scaleImage(image, d[2], d[3]);
			}
			else if (fitMode == 4) {
				if ((ih > d[3] || iw > d[2]) && scrollBar != null) {
					return;
				}

				float f1 = (float) d[2] / iw;
				float f2 = (float) d[3] / ih;

				if (f1 < f2) {
					image = scaleImage(image, d[2], (int) (ih * f1 + 0.5f));
				}
				else {
					image = scaleImage(image, (int) (iw * f2 + 0.5f), d[3]);
				}
			}
			else if (fitMode == 0) {
				originX = (iw - d[2]) / 2;
				originY = (ih - d[3]) / 2;
			}
		}
	}

	protected final void onTitle(String title) {
		if (title == null && image == null) {
			image = loadImage(view.getAttribute("FileName"));
			lastSize = 10;
			String c = view.getString("fit");
			int idx = 0;
			for (int i = 0; i < FIT_MODES.length; i++) {
				if (FIT_MODES[i].equals(c)) {
					idx = i;
				}
			}
			fitMode = idx;
			applyFit();
		}
		super.onTitle(title);
	}

}
