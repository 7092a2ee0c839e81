/*
 * Base for screens that tracks a numeric lifecycle state set by the setter methods, together with
 * the provider app and its view. Most hooks are empty and meant for subclasses.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public abstract class Screen implements Refreshable, ImageCallback {

	public static boolean loading;
	public static String loadingText;

	protected ExpressionElement view;
	protected ScreenProvider app;
	protected int state;
	protected boolean finished;

	static {
		Screen.loading = false;
		Screen.loadingText = "Loading...";
	}

	public Screen(ScreenProvider app) {
		this.finished = false;
		this.setApp(app);
		// State 5 is set here and by reset; isShown tests for 1 and isRunning for 1 or 2.
		this.state = 5;
	}

	public boolean isModal() {
		return false;
	}

	/**
	 * view is read from the provider here, so it changes only through setApp.
	 */
	public void setApp(ScreenProvider app) {
		this.app = app;
		this.view = app.getView();
	}

	public final ScreenProvider getApp() {
		return this.app;
	}

	public boolean isAnimation() {
		return false;
	}

	public boolean isShown() {
		return (this.state == 1);
	}

	public boolean isWidget() {
		return false;
	}

	public void reset() {
		this.app = null;
		this.view = null;
		this.state = 5;
	}

	/**
	 * Does the same as dispose: readProperties(null), then state 6.
	 */
	public final void release() {
		this.readProperties(null);
		this.state = 6;
	}

	public void setReady() {
		this.state = 1;
	}

	public void setStopped() {
		this.state = 4;
	}

	public void onTimer(int remaining, long elapsed) {
		this.state = 2;
	}

	public void setPaused() {
		this.state = 2;
	}

	public void setSuspended() {
		this.state = 3;
	}

	public final void dispose() {
		this.readProperties(null);
		this.state = 6;
	}

	public void setIdle() {
		this.state = 0;
	}

	protected final boolean isRunning() {
		return (this.state == 1 || this.state == 2);
	}

	protected final void setState(int state) {
		this.state = state;
	}

	protected void readProperties(String property) {}

	public void onShow() {}

	public void onHide() {}

	public boolean dataChanged() {
		return true;
	}

	protected void onValue(String property, String mode, float value) {}

	protected void onValues(float[] values) {}

	/**
	 * Only sets the finished flag.
	 */
	public final void refresh() {
		this.finished = true;
	}

	public void onImageLoaded(Image image) {}
}
