/*
 * Builds one XML element from an XmlPullParser. It records the namespace declarations and
 * attributes of the current start tag, hands child content to MarkupBuffer's parse, and then
 * consumes the matching end tag. Creating a new element is passed up the parent chain, so the root
 * does it.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ElementNode extends MarkupBuffer {

	public final ElementNode createElement(String namespace, String name) {
		// Walks up through parents until it reaches a node with no parent, which then builds the
		// element.
		if (parent == null)
			return super.createElement(namespace, name);
		else
			return parent.createElement(namespace, name);
	}

	public final String getAttribute(String namespace, String name) {
		// Each attribute is a {namespace, name, value} array. A null namespace matches any
		// namespace, and the first match found is returned.
		for (int i = 0; i < (attributes != null ? attributes.size() : 0); i++)
			if (name.equals(((String[]) attributes.elementAt(i))[1])
					&& (namespace == null || namespace
							.equals(((String[]) attributes
									.elementAt(i))[0])))
				return ((String[]) attributes.elementAt(i))[2];

		return null;
	}

	public final String getName() {
		return name;
	}

	public final MarkupBuffer getParent() {
		return parent;
	}

	public final void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Record the pairs introduced between the previous and the current depth.
		for (int j = parser.getNamespaceCount(parser.getDepth() - 1); j < parser
				.getNamespaceCount(parser.getDepth()); j++) {
			String prefix = parser.getNamespacePrefix(j);
			String uri = parser.getNamespaceUri(j);
			if (prefixes == null)
				prefixes = new Vector();
			prefixes.addElement(new String[] { prefix, uri });
		}

		for (int i = 0; i < parser.getAttributeCount(); i++)
			putAttribute(parser.getAttributeNamespace(i),
					parser.getAttributeName(i), parser.getAttributeValue(i));

		// For an empty tag, one nextToken moves straight onto its END_TAG.
		if (parser.isEmptyElementTag()) {
			parser.nextToken();
		} else {
			parser.nextToken();
			super.parse(parser);
			// A start tag and end tag with nothing between them still get one empty whitespace
			// item, so the node is never left with zero children.
			if (size() == 0)
				addItem(XmlPullParser.IGNORABLE_WHITESPACE, "");
		}
		// The parser must now sit on this element's end tag, or require throws
		// XmlPullParserException.
		parser.require(XmlPullParser.END_TAG, namespace, name);
		parser.nextToken();
	}

	// Sets, replaces or (with a null value) removes an attribute.
	private void putAttribute(String namespace, String name, String value) {
		if (attributes == null)
			attributes = new Vector();
		// A null namespace is stored as "", so the equals calls on attribute[0] below never run on
		// null.
		if (namespace == null)
			namespace = "";
		// An attribute that already exists is updated in place, or removed when the value is null;
		// otherwise a new one is appended.
		for (int i = attributes.size() - 1; i >= 0; i--) {
			String attribute[] = (String[]) attributes.elementAt(i);
			if (attribute[0].equals(namespace) && attribute[1].equals(name)) {
				if (value == null) {
					attributes.removeElementAt(i);
				} else {
					attribute[2] = value;
				}
				return;
			}
		}

		attributes.addElement(new String[] { namespace, name, value });
	}

	protected final void setParent(MarkupBuffer parent) {
		this.parent = parent;
	}

	protected String namespace;
	protected String name;
	private Vector attributes;
	private Vector prefixes;
	private MarkupBuffer parent;
}
