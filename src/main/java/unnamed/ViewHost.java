package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract interface ViewHost {
	public abstract GameCanvas getModel();

	public abstract void setFocusIndex(int dx);

	public abstract void setSelection(int dy);

	public abstract boolean isVisible();

	public abstract int getFocusIndex();

	public abstract int getItemCount();

	public abstract int getItemHeight(int x);

	public abstract int getItemWidth(int y);

	public abstract void paintBox(Screen screen, int x, int y, int width, int height);

	public abstract void addItem(Widget widget, int time);

	public abstract boolean accepts(Screen screen);

	public abstract void setBounds(int x, int y, int width,
			int height);

	public abstract void paintContent2(Graphics g, int[] bounds);

	public abstract int[] getBounds();
}
