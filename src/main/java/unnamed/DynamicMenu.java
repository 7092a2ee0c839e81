package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class DynamicMenu extends ExpressionElement {
	private Vector items;

	public DynamicMenu(ContentController cc) {
		super(cc, "DynamicMenu");
	}

	protected final void parseStyle(String style) {
		super.parseStyle(style);

		if (context.resourceTable == null) {
			context.resourceTable = new Hashtable<Object, Object>(1);
		}

		context.resourceTable.put(getAttribute("name"), this);
	}

	public final void onData(Object obj) {
		if (items == null) {
			items = new Vector<Object>(2);
		}

		if (!items.contains(obj)) {
			items.addElement(obj);
		}
	}

	public final void fireIndexChanged(int index) {
		setAttribute("index", String.valueOf(index));

		if (items != null) {
			for (int i = 0, j = items.size(); i < j; i++) {
				((Refreshable) items.elementAt(i)).isReady();
			}
			context.canvas.repaint();
		}
	}

	public final void reset() {
		if (items != null) {
			items.removeAllElements();
			items = null;
		}
	}
}
