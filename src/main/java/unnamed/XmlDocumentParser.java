package unnamed;

import java.io.IOException;

public final class XmlDocumentParser extends MarkupBuffer {
  private int depth = -1;

  public final void insertItem(int index, int type, Object value)
  {
    if (type == 2)
      depth = index;
    else if (depth >= index) {
      depth += 1;
    }
    super.insertItem(index, type, value);
  }

  public final void parse(PullParser xmlp) throws IOException, NestedException
  {
    xmlp.setProperty(0, null, null);

    xmlp.next();

    xmlp.getFeature("http://xmlpull.org/v1/doc/properties.html#xmldecl-standalone");

    super.parse(xmlp);

    if (xmlp.getEventType() != 1)
      throw new RuntimeException("Document end expected!");
  }
}
