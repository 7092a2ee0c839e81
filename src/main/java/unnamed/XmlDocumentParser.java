/*
 * Markup buffer that parses a whole XML document from a pull parser, which must be positioned at
 * the document start, and fails unless parsing ends at the document end. rootIndex follows the
 * most recently inserted start tag and moves up by one when an item is inserted at or before it.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlDocumentParser extends MarkupBuffer {
  private int rootIndex = -1;

  public final void insertItem(int index, int type, Object value)
  {
    if (type == XmlPullParser.START_TAG)
      rootIndex = index;
    else if (rootIndex >= index) {
      rootIndex += 1;
    }
    super.insertItem(index, type, value);
  }

  public final void parse(XmlPullParser xmlp) throws IOException, XmlPullParserException
  {
    xmlp.require(XmlPullParser.START_DOCUMENT, null, null);

    xmlp.nextToken();

    xmlp.getProperty("http://xmlpull.org/v1/doc/properties.html#xmldecl-standalone");

    super.parse(xmlp);

    if (xmlp.getEventType() != XmlPullParser.END_DOCUMENT)
      throw new RuntimeException("Document end expected!");
  }
}
