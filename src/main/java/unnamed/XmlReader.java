package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * PullParser over kXML2's KXmlParser, namespace processing off.
 */
public final class XmlReader implements PullParser {
	private KXmlParser parser = new KXmlParser();

	private int type;

	// encoding null: detected from the stream, UTF-8 by default
	public final void parse(InputStream in, String enc) throws NestedException {
		try {
			parser.setInput(in, enc);
		} catch (XmlPullParserException e) {
			throw new NestedException(null, this, e);
		}
		type = 0;
	}

	// require(type, namespace, name)
	public final void setProperty(int i, String s, String s1) throws NestedException {
		try {
			parser.require(i, s, s1);
		} catch (Exception e) {
			throw new NestedException(null, this, e);
		}
	}

	public final Object getFeature(String s) {
		return parser.getProperty(s);
	}

	public final int getAttributeCount() {
		return parser.getAttributeCount();
	}

	// namespace declaration prefix
	public final String getAttributeName(int i) {
		return parser.getNamespacePrefix(i);
	}

	// namespace declaration uri
	public final String getAttributeValue(int i) {
		return parser.getNamespaceUri(i);
	}

	// namespace count at the given depth
	public final int getAttributeType(int i) {
		return parser.getNamespaceCount(i);
	}

	public final int getDepth() {
		return parser.getDepth();
	}

	// position description
	public final String getNamespace() {
		return parser.getPositionDescription();
	}

	// element namespace
	public final String getName() {
		return parser.getNamespace();
	}

	// attribute name
	public final String getNamespacePrefix(int i) {
		return parser.getAttributeName(i);
	}

	// attribute value
	public final String getNamespaceUri(int i) {
		return parser.getAttributeValue(i);
	}

	// element name
	public final String getPrefix() {
		return parser.getName();
	}

	public final int getEventType() {
		return type;
	}

	public final int next() throws IOException, NestedException {
		try {
			return type = parser.nextToken();
		} catch (XmlPullParserException e) {
			throw new NestedException(null, this, e);
		}
	}

	public final boolean isEmptyElementTag() throws NestedException {
		try {
			return parser.isEmptyElementTag();
		} catch (XmlPullParserException e) {
			throw new NestedException(null, this, e);
		}
	}

	public final String getText() {
		return parser.getText();
	}

	// attribute namespace
	public final String getNamespaceAt(int i) {
		return parser.getAttributeNamespace(i);
	}
}
