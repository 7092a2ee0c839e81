/*
 * Builds attribute-holding elements whose typed getters read from a root element. It also parses
 * semicolon-separated style strings into attributes, and turns a value into an int either by
 * resolving "{$" placeholders to a resource id or by parsing it as a plain integer.
 */
package unnamed;

import java.util.Vector;

/**
 * An element whose attribute lookups are delegated to a root element. A copy
 * shares the root of the element it was made from.
 */
public class ExpressionElement extends BaseElem {

	private ExpressionElement root;



	protected ExpressionElement(final ContentController owner, final String name) {
		super(owner, name);
		this.root = this;
	}



	public final ExpressionElement copy() {
		final ExpressionElement copy = new ExpressionElement(this.context, this.name);
		// A copy of a root becomes its own root, while a copy of a non-root keeps pointing at the
		// same root, so its getters still read that root's attributes rather than the copied ones.
		if (this.root == this) {
			copy.root = copy;
		} else {
			copy.root = this.root;
		}
		for (int i = 0, size = this.m_attributes.size(); i < size; i++) {
			final ValueElement ve = (ValueElement) this.m_attributes.getElementAt(i);
			copy.setAttribute(ve.name, ve.getValue());
		}
		copy.parent = this.parent;
		return copy;
	}



	/**
	 * Parses "name:value" pairs separated by ';' into attributes.
	 *
	 * @param style the style string
	 */
	protected void parseStyle(final String style) {
		final Vector pairs = new Vector(4);
		String attr;
		int index = style.indexOf(';');
		int i;
		String tmp = style;
		// For "a:1;b:2;" this yields "a:1", "b:2" and a trailing empty piece, which the next loop
		// skips because it has no ':'.
		while (index != -1) {
			pairs.addElement(tmp.substring(0, index));
			tmp = tmp.substring(index + 1);
			index = tmp.indexOf(';');
		}
		pairs.addElement(tmp);

		for (i = 0; i < pairs.size(); i++) {
			attr = (String) pairs.elementAt(i);
			index = attr.indexOf(':');
			if (index != -1) {
				// The split uses the first colon, so "x:y:z" sets attribute x to "y:z".
				this.setAttribute(attr.substring(0, index), attr.substring(index + 1));
			}
		}
	}



	/**
	 * Values containing "{$" are resolved through resolveText and looked up as a resource id; any
	 * other text that is not a plain integer, such as "12px", gives -1.
	 */
	public final int resolveInt(String value, final Refreshable refresh) {
		int intValue;
		if (value.indexOf("{$") != -1) {
			value = resolveText(value, refresh, null);
			intValue = this.context.findResourceId(value);
		} else {
			try {
				intValue = Integer.parseInt(value);
			} catch (final Exception x) {
				intValue = -1;
			}
		}
		return intValue;
	}



	protected final void setRoot(final ExpressionElement root) {
		this.root = root;
	}



	/**
	 * These getters read the root, so attributes set only on a copy that has a different root are
	 * not seen here.
	 */
	public final String getString(final String name) {
		return this.root.getAttribute(name);
	}



	public final int getHexInt(final String name) {
		return this.root.getHexAttribute(name);
	}



	public final int getInt(final String name) {
		return this.root.getIntAttribute(name);
	}


}
