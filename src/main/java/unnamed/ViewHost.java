/*
 * Contract for a container of widgets and screens. It exposes its canvas, scroll position and
 * bounds, maps content coordinates to screen coordinates, scrolls by deltas, adds and removes
 * items, repaints a region and sets clipping on a Graphics. isRoot distinguishes the top-level
 * container.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract interface ViewHost {
	public abstract GameCanvas getCanvas();

	public abstract void scrollHorizontal(int dx);

	public abstract void scrollVertical(int dy);

	public abstract boolean isRoot();

	public abstract int getScrollX();

	public abstract int getScrollY();

	public abstract int toScreenX(int x);

	public abstract int toScreenY(int y);

	public abstract void removeItem(Screen screen, int x, int y, int width, int height);

	public abstract void addItem(Widget widget, int time);

	public abstract boolean hasItem(Screen screen);

	public abstract void repaintArea(int x, int y, int width,
			int height);

	public abstract void setClip(Graphics g, int[] bounds);

	public abstract int[] getBounds();
}
