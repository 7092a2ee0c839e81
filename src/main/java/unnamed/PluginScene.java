/*
 * A group that loads a plugin class by name each time it completes, passes it optional arguments
 * and then serves as the plugin's manager. Through this manager the plugin reads and writes
 * controller values, goes back, jumps to another scene or gets the display. The class name may
 * carry arguments after a "?", so "a.B?x=1" loads a.B with "x=1". The plugin is started on begin
 * and notified on reset and dispose.
 */
package unnamed;

import javax.microedition.lcdui.Display;

import tellazo.mobile.plugin.JMMPluginScene;
import tellazo.mobile.plugin.JMMPluginSceneMgr;

public final class PluginScene extends ContainerElem implements JMMPluginSceneMgr {

	private String pluginArgs;
	private String className;
	private JMMPluginScene plugin;

	public PluginScene(ContentController context, String name, int[] timing, String repeat, String id, String className) {
		super (context, name, timing, repeat, id);
		int i;
		// Only the first "?" splits the string; without one, pluginArgs stays null.
		if ((i = className.indexOf("?")) != (-1)) {
			this.className = className.substring(0, i);
			pluginArgs = className.substring(i+1);
		} else {
			this.className = className;
		}
	}

	protected final boolean isScene () {
		return true;
	}

	protected final void begin () {
		super.begin();
		if (this.plugin != null) {
			this.plugin.startJMMPlg();
		}

	}

	/**
	 * Load failures are printed and leave the plugin field unchanged; blank arguments are not
	 * passed on.
	 */
	protected final void complete () {
		super.complete ();
		System.out.println ("ExePluginScene internalLoad m_className="+ className + " m_args=" + pluginArgs);
		try {
			plugin = (JMMPluginScene) Class.forName (className).newInstance ();
			plugin.setJMMPluginMgr (this);
			if (pluginArgs != null && !pluginArgs.trim().equals("")) {
				plugin.setArgs (pluginArgs);
			}
		} catch (InstantiationException e) {
			e.printStackTrace ();
		} catch (IllegalAccessException e) {
			e.printStackTrace ();
		} catch (ClassNotFoundException e) {
			e.printStackTrace ();
		}
	}

	protected final void reset () {
		super.reset();
		if (plugin != null) {
			plugin.unreleaseJMMPlg();
		}
	}

	public final void dispose () {
		super.dispose();
		if (plugin != null) {
			plugin.closeJMMPlg();
			plugin = null;
		}
	}

	public final String getStrPropertyValue (String propName) {
		return context.getValue (propName, null);
	}

	/**
	 * Returns Integer.MAX_VALUE when the value does not parse as an int.
	 */
	public final int getIntPropertyValue(String propName) {
		int result = Integer.MAX_VALUE;
		try {
			result = Integer.parseInt (context.getValue (propName, null));
		} catch (NumberFormatException ex) {
			ex.printStackTrace ();
		}
		return result;
	}

	public final void setStrPropertyValue(String name, String value, int type) {
		try {
			context.applyAttribute(name, value, type);
		} catch(Exception ex) {
		    ex.printStackTrace();
		}
	}

	public final void setIntPropertyValue(String name, int value, int type) {
	      try {
			context.applyAttribute(name, String.valueOf(value), type);
		} catch(Exception ex) {
		    ex.printStackTrace();
		}
	}

	public final void returnToPrevScene() {
	    try {
			// Going back is routed through the controller as the "back_cmd_id" action.
			context.onActionId("back_cmd_id");
		} catch(Exception ex) {
		    ex.printStackTrace();
		}
	}

	/**
	 * Acts only when the id names a scene. It records the back stack from the root group,
	 * activates the target in its parent between setBusy(true) and setBusy(false), then clears
	 * exclusiveItems. Exceptions are printed.
	 */
	public final void goToScene(String id) {
	      try {
			ExecInterval scene = (ExecInterval)context.rootScene.findById(id);
			if(scene != null && scene.isScene()) {
				ContainerElem parent = (ContainerElem)scene.parent;
				context.setBusy(true);
				ContainerElem root = findRootGroup();
				if(root != null) {
					context.updateBackStack(root, scene);
				}
				parent.activateChild(scene);
				context.setBusy(false);
				context.exclusiveItems.removeAllElements();
			}
	      } catch(Exception ex) {
			ex.printStackTrace();
	      }
	}
	
	public final Display getDisplay() {
		return context.getDisplay();
	}
}
