package tellazo.mobile.plugin;

/**
 * A plug-in scene of a content. The class named in a PGSCENE_ timeline row
 * implements it and has a public constructor without arguments.
 */
public interface JMMPluginScene {
	/** Hands over the manager the plug-in talks to. */
	public void setJMMPluginMgr(JMMPluginSceneMgr mgr);

	/** Passes the arguments given after '?' in the row. */
	public void setArgs(String args);

	/** Called when the scene begins. */
	public void startJMMPlg();

	/** Called when the scene is reset. */
	public void unreleaseJMMPlg();

	/** Called when the scene is disposed. */
	public void closeJMMPlg();
}
