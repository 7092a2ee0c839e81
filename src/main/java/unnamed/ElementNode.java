package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class ElementNode extends MarkupBuffer {

	public final ElementNode createElement(String namespace, String name) {
		if (delegate == null)
			return super.createElement(namespace, name);
		else
			return delegate.createElement(namespace, name);
	}

	public final String getAttribute(String namespace, String name) {
		for (int i = 0; i < (attributes != null ? attributes.size() : 0); i++)
			if (name.equals(((String[]) (String[]) attributes.elementAt(i))[1])
					&& (namespace == null || namespace
							.equals(((String[]) (String[]) attributes
									.elementAt(i))[0])))
				return ((String[]) (String[]) attributes.elementAt(i))[2];

		return null;
	}

	public final String getValue() {
		return value;
	}

	public final MarkupBuffer getDelegate() {
		return delegate;
	}

	public final void parse(PullParser parser) throws IOException, NestedException {
		// Record the pairs introduced between the previous and the current depth.
		for (int j = parser.getAttributeType(parser.getDepth() - 1); j < parser
				.getAttributeType(parser.getDepth()); j++) {
			String s = parser.getAttributeName(j);
			String s1 = parser.getAttributeValue(j);
			if (pendingAttributes == null)
				pendingAttributes = new Vector();
			pendingAttributes.addElement(new String[] { s, s1 });
		}

		for (int i = 0; i < parser.getAttributeCount(); i++)
			putAttribute(parser.getNamespaceAt(i),
					parser.getNamespacePrefix(i), parser.getNamespaceUri(i));

		if (parser.isEmptyElementTag()) {
			parser.next();
		} else {
			parser.next();
			super.parse(parser);
			if (size() == 0)
				addItem(7, "");
		}
		parser.setProperty(3, name, value);
		parser.next();
	}

	// Sets, replaces or (with a null value) removes an attribute.
	private void putAttribute(String namespace, String name, String value) {
		if (attributes == null)
			attributes = new Vector();
		if (namespace == null)
			namespace = "";
		for (int i = attributes.size() - 1; i >= 0; i--) {
			String as[] = (String[]) (String[]) attributes.elementAt(i);
			if (as[0].equals(namespace) && as[1].equals(name)) {
				if (value == null) {
					attributes.removeElementAt(i);
				} else {
					as[2] = value;
				}
				return;
			}
		}

		attributes.addElement(new String[] { namespace, name, value });
	}

	protected final void setDelegate(MarkupBuffer delegate) {
		this.delegate = delegate;
	}

	protected String name;
	protected String value;
	private Vector attributes;
	private Vector pendingAttributes;
	private MarkupBuffer delegate;
}
