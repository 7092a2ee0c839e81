/*
 * Registers itself by its "name" attribute in the context's shared table of menus. Objects added
 * through addDependent are refreshed when fireIndexChanged stores a new index.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class DynamicMenu extends ExpressionElement {
	private Vector dependents;

	public DynamicMenu(ContentController cc) {
		super(cc, "DynamicMenu");
	}

	protected final void parseStyle(String style) {
		super.parseStyle(style);

		if (context.dynamicMenus == null) {
			context.dynamicMenus = new Hashtable<Object, Object>(1);
		}

		// A later menu with the same name replaces the earlier entry.
		context.dynamicMenus.put(getAttribute("name"), this);
	}

	public final void addDependent(Object dependent) {
		if (dependents == null) {
			dependents = new Vector<Object>(2);
		}

		if (!dependents.contains(dependent)) {
			dependents.addElement(dependent);
		}
	}

	public final void fireIndexChanged(int index) {
		setAttribute("index", String.valueOf(index));

		if (dependents != null) {
			// Each dependent must be Refreshable or the cast fails; the repaint follows only when
			// dependents exist.
			for (int i = 0, j = dependents.size(); i < j; i++) {
				((Refreshable) dependents.elementAt(i)).dataChanged();
			}
			context.canvas.repaint();
		}
	}

	public final void reset() {
		if (dependents != null) {
			dependents.removeAllElements();
			dependents = null;
		}
	}
}
