/*
 * Expression element holding one XML document, registered in the controller's documents table
 * under its ID; the first one created becomes the default. loadDocument obtains the document
 * lazily from inline content, a stored value, a resource index, a classpath resource, or a network
 * URL handed to the controller's engine, and parseStream builds it with kXML. updateText edits the
 * nodes an XPath selects and then notifies dependents. dataChanged drops the cached document and
 * notifies dependents. Dependents that are null, that return false, or that throw
 * NullPointerException are removed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;

public final class XmlDataSource extends ExpressionElement implements Refreshable {
  XmlDocumentParser document;

  private Vector dependents;

  public XmlDataSource(ContentController controller, String id) {
    super(controller, "XmlData");

    setAttribute("ID", id);

    if (controller.documents == null) {
      controller.documents = new Hashtable(1);
      controller.defaultDocument = this;
    }

    // A later source with the same ID replaces the earlier entry.
    controller.documents.put(id, this);

    dependents = new Vector(2);
  }

  /**
   * Null and duplicate dependents are ignored.
   */
  public final void addDependent(Object dependent) {
    if ((dependent != null) && (!dependents.contains(dependent))) {
      dependents.addElement(dependent);
    }
  }

  /**
   * updateType 1 replaces the text, 0 appends to it, and 2 removes the last character (example:
   * "abc" becomes "ab"; empty text is left alone). When the path matches nothing, dependents are
   * not notified.
   */
  protected final void updateText(String path, String text, int updateType) {
    path = resolveIndex(resolveVariables(path, null), null);

    text = resolveText(text, null, null);

    // Called with no dependent, so a network source is not requested from here.
    XmlDocumentParser document = loadDocument(null);

    Vector items = null;

    int count = 0;

    if (((items = XPathEvaluator.getInstance().evaluate(document, path)) != null) && ((count = items.size()) > 0)) {
      for (int i = 0; i < count; i++) {
        MarkupBuffer item = (MarkupBuffer) items.elementAt(i);

        String oldText = item.joinText();

        switch (updateType) {
        case 1:
          item.replaceText(text);

          break;

        case 0:
          oldText = oldText + text;

          item.replaceText(oldText);

          break;

        case 2:
          int length = oldText.length();

          if (length > 0)
            item.replaceText(oldText.substring(0, length - 1));
        }
      }

      pruneDependents();
    }
  }

  private void pruneDependents() {
    // Iterates backward so removing an element does not shift the indexes still to be visited.
    // Exceptions other than NullPointerException keep the dependent.
    for (int i = dependents.size() - 1; i >= 0; i--)
      try {
        Refreshable dependent = null;

        if (((dependent = (Refreshable) dependents.elementAt(i)) == null) || (!dependent.dataChanged()))
          dependents.removeElementAt(i);
      }
      catch (NullPointerException e) {
        e.printStackTrace();

        dependents.removeElementAt(i);
      }
      catch (Exception e) {
        e.printStackTrace();
      }

    context.canvas.repaint();
  }

  /**
   * Loads only while no document is cached; later calls return the cached one.
   */
  public final XmlDocumentParser loadDocument(Refreshable dependent) {
    String path;

    InputStream stream = null;

    if (document == null) {
      path = getAttribute("FileName").trim();

      // With no FileName, the inline "content" attribute is resolved and parsed as XML text.
      if ((path == null) || (path.equals("")))
      {
        path = getAttribute("content").trim();

        path = resolveText(path, this, null);

        if ((path != null) && (!path.equals(""))) {
          stream = streamFromString(path);
        }
      }
      else {
        if ((path.startsWith("resource:/$")) || (path.startsWith("Res/$"))) {
          // Example "Res/$feed" looks up the value "feed" and parses its bytes.
          int offset = path.startsWith("resource:/$") ? "resource:/$".length() : "Res/$".length();

          String value = context.getValue(path.substring(offset), this);

          if ((value != null) && (!value.equals("")))
            try {
              stream = new ByteArrayInputStream(value.getBytes());
            }
            catch (Exception e) {
              e.printStackTrace();

              stream = null;
            }

        }

        byte[] data = null;
        int index;
        // Only during loading can the path be an integer resource index whose bytes are fetched.
        if ((Screen.loading) && (stream == null) && ((index = resolveInt(path, this)) != -1)
            && ((data = context.getResourceBytes(index, false)) != null))
        {
          try
          {
            stream = new ByteArrayInputStream(data);
          }
          catch (Exception exception)
          {
          }
        }

        if (stream == null) {
          path = resolveText(path, this, null);

          if (path.startsWith("resource:")) {
            // Example "resource:/data.xml" is read from the classpath as "/data.xml".
            path = path.substring("resource:".length());

            stream = getClass().getResourceAsStream(path);
          }
          else {
            if (path.startsWith("Res/")) {
              path = context.getResourceUrl(path);
            }

            // No stream is opened for these schemes. With a dependent, it is refreshed and the
            // request is queued on the engine with this source; without one nothing is requested.
            // Either way the document stays null for this call.
            if ((path.startsWith("http://")) || (path.startsWith("https://")) || (path.startsWith("btspp://")))
            {
              try
              {
                if (context.engine == null) {
                  context.initEngine();
                }

                if (dependent != null) {
                  dependent.refresh();

                  context.engine.enqueue(this, dependent, path);
                }
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
        }
      }
      // A null stream leaves the document null.
      parseStream(stream);

      if (stream != null)
        try {
          stream.close();
        }
        catch (IOException ioe)
        {
        }
    }
    return document;
  }

  protected final void parseStream(InputStream stream) {
    if (stream != null)
      try {
        KXmlParser reader = new KXmlParser();
        reader.setInput(stream, null);

        // Assigned before parsing, so a parse error can leave a partly filled document in place.
        document = new XmlDocumentParser();

        document.parse(reader);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      finally {
        System.gc();
      }
  }

  /**
   * Clearing the cache makes the next loadDocument read the source again. Returns true so this
   * source stays registered as someone else's dependent.
   */
  public final boolean dataChanged()
  {
    document = null;

    if (dependents.size() > 0) {
      pruneDependents();
    }

    return true;
  }

  public final void refresh()
  {
  }

  /**
   * Encodes with the platform default charset.
   */
  private static InputStream streamFromString(String text) {
    InputStream stream = null;
    try
    {
      byte[] buffer = text.getBytes();

      ByteArrayInputStream baiStream = new ByteArrayInputStream(buffer);

      stream = new DataInputStream(baiStream);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return stream;
  }
}
