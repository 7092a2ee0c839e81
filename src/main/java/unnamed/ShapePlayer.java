/*
 * Draws one filled and outlined shape inside the widget's rectangle r (x, y, width, height). The
 * lower-cased action name picks the shape: an ellipse, a rounded rectangle, or a plain rectangle
 * for any other name. Colours come from the view's properties or from the setters, and a colour of
 * -1 skips that pass.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Player for rectangle, roundrectangle, ellipse and geoform actions: fills
 * and outlines the shape in the widget's rectangle (colour -1 = none).
 */
public final class ShapePlayer extends Widget {
	private int fillPaint;
	private int linePaint;

	public ShapePlayer(ExecActor ea) {
		super(ea);
	}

	protected final void readProperties(String title) {
		fillPaint = view.getHexInt("FillPaint");
		linePaint = view.getHexInt("LinePaint");
		super.readProperties(title);
	}

	protected final void setFillPaint(int color) {
		fillPaint = color;
	}

	protected final void setLinePaint(int color) {
		linePaint = color;
	}

	protected final void paintOverlay(Graphics g, int[] r) {
		String shape = view.name.toLowerCase();
		// Corners use a quarter of the shorter side, so a 40x20 rectangle gets arcs of 5 by 5.
		int arc = Math.min(r[2], r[3]) / 4;
		// The fill goes first so the outline is painted over it and stays visible.
		if (fillPaint != -1) {
			g.setColor(fillPaint);
			if (shape.equals("ellipse")) {
				g.fillArc(r[0], r[1], r[2], r[3], 0, 360);
			} else if (shape.equals("roundrectangle")) {
				g.fillRoundRect(r[0], r[1], r[2], r[3], arc, arc);
			} else {
				g.fillRect(r[0], r[1], r[2], r[3]);
			}
		}
		if (linePaint != -1) {
			g.setColor(linePaint);
			if (shape.equals("ellipse")) {
				g.drawArc(r[0], r[1], r[2], r[3], 0, 360);
			} else if (shape.equals("roundrectangle")) {
				g.drawRoundRect(r[0], r[1], r[2], r[3], arc, arc);
			} else {
				g.drawRect(r[0], r[1], r[2], r[3]);
			}
		}
	}
}
