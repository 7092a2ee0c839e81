package tellazo.mobile.plugin;

import javax.microedition.lcdui.Display;

/**
 * The player side of a plug-in scene: variables, scene navigation and the display.
 */
public interface JMMPluginSceneMgr {
	/**
	 * Variables are read and written by name, with separate string and int accessors.
	 */
	public String getStrPropertyValue(String propName);

	public int getIntPropertyValue(String propName);

	public void setStrPropertyValue(String name, String value, int type);

	public void setIntPropertyValue(String name, int value, int type);

	public void returnToPrevScene();

	public void goToScene(String id);

	public Display getDisplay();
}
