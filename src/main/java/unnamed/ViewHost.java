package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract interface ViewHost {
	public abstract GameCanvas getModel();

	public abstract void setFocusIndex(int index);

	public abstract void setSelection(int index);

	public abstract boolean isVisible();

	public abstract int getFocusIndex();

	public abstract int getItemCount();

	public abstract int getItemHeight(int index);

	public abstract int getItemWidth(int index);

	public abstract void paintBox(Screen screen, int x, int y, int width, int height);

	public abstract void addItem(Widget widget, int index);

	public abstract boolean accepts(Screen screen);

	public abstract void setBounds(int x, int y, int width,
			int height);

	public abstract void paintContent2(Graphics g, int[] bounds);

	public abstract int[] getBounds();
}
