/*
 * Holds the ordered content of an XML node: child elements and text pieces, each stored with its
 * XmlPullParser event type. items and kinds are parallel, index-aligned sequences created on the
 * first insertion, with each kind kept as one char. parse fills the buffer from a pull parser
 * until an end tag or the end of the document and hands nested start tags to ElementNode. joinText
 * and replaceText work only on the text-like entries.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MarkupBuffer {
   private Vector items;
   /**
    * Event type of each item, one char per entry, at the same index as in items.
    */
   private StringBuffer kinds;

   /**
    * A start tag must carry an ElementNode, which gets this buffer as its parent; every other kind
    * must carry a String. Null is rejected before anything is allocated.
    */
   public void insertItem(int index, int kind, Object item) {
      if (item == null) {
         throw new NullPointerException();
      } else {
         if (this.items == null) {
            this.items = new Vector();
            this.kinds = new StringBuffer();
         }

         if (kind == XmlPullParser.START_TAG) {
            if (!(item instanceof ElementNode)) {
               throw new RuntimeException("Element obj expected)");
            }

            ((ElementNode)item).setParent(this);
         } else if (!(item instanceof String)) {
            throw new RuntimeException("String expected");
         }

         this.items.insertElementAt(item, index);
         this.kinds.insert(index, (char)kind);
      }
   }

   /**
    * Overwrites the first text, whitespace or CDATA entry in place and keeps its kind; with no
    * such entry, the text is appended as TEXT.
    */
   public final void replaceText(String text) {
      int count = this.size();

      for(int i = 0; i < count; ++i) {
         if (this.isTextKind(i)) {
            this.items.setElementAt(text, i);
            return;
         }
      }

      this.addItem(XmlPullParser.TEXT, text);
   }

   public final void addItem(int kind, Object item) {
      this.insertItem(this.size(), kind, item);
   }

   public ElementNode createElement(String namespace, String name) {
      ElementNode element;
      (element = new ElementNode()).namespace = namespace == null ? "" : namespace;
      element.name = name;
      return element;
   }

   public final Object getItem(int index) {
      return this.items.elementAt(index);
   }

   public final int size() {
      return this.items == null ? 0 : this.items.size();
   }

   public final String getText(int index) {
      return this.isTextKind(index) ? (String)this.getItem(index) : null;
   }

   public final int getKind(int index) {
      return this.kinds.charAt(index);
   }

   private boolean isTextKind(int index) {
      int kind;
      return (kind = this.getKind(index)) == XmlPullParser.TEXT || kind == XmlPullParser.IGNORABLE_WHITESPACE || kind == XmlPullParser.CDSECT;
   }

   /**
    * The closing END_TAG or END_DOCUMENT is not consumed, which leaves the parser on it for the
    * caller. An entity reference with resolved text is stored as TEXT; one without text keeps its
    * kind, with the entity name as its item.
    */
   public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
      boolean done = false;

      int eventType;
      do {
         switch(eventType = parser.getEventType()) {
         case XmlPullParser.END_DOCUMENT:
         case XmlPullParser.END_TAG:
            done = true;
            break;
         case XmlPullParser.START_TAG:
            ElementNode element = this.createElement(parser.getNamespace(), parser.getName());
            this.addItem(XmlPullParser.START_TAG, element);
            // This branch does not call nextToken, so it relies on element.parse to move the
            // parser past the element.
            element.parse(parser);
            break;
         default:
            if (parser.getText() != null) {
               this.addItem(eventType == XmlPullParser.ENTITY_REF ? XmlPullParser.TEXT : eventType, parser.getText());
            } else if (eventType == XmlPullParser.ENTITY_REF && parser.getName() != null) {
               this.addItem(XmlPullParser.ENTITY_REF, parser.getName());
            }

            // nextToken, unlike next, also reports comments, processing instructions and entity
            // references as separate events.
            parser.nextToken();
         }
      } while(!done);

   }

   /**
    * Joins the text-like entries in order and skips elements and entity references.
    */
   public final String joinText() {
      int count = this.size();
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < count; ++i) {
         String text = this.getText(i);
         if (text != null) {
            buffer.append(text);
         }
      }

      return buffer.toString();
   }
}
