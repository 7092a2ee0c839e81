package unnamed;

import java.io.IOException;
import java.util.Vector;

public class MarkupBuffer {
   private Vector items;
   private StringBuffer kinds;

   public void insertItem(int index, int kind, Object item) {
      if (item == null) {
         throw new NullPointerException();
      } else {
         if (this.items == null) {
            this.items = new Vector();
            this.kinds = new StringBuffer();
         }

         if (kind == 2) {
            if (!(item instanceof ElementNode)) {
               throw new RuntimeException("Element obj expected)");
            }

            ((ElementNode)item).setDelegate(this);
         } else if (!(item instanceof String)) {
            throw new RuntimeException("String expected");
         }

         this.items.insertElementAt(item, index);
         this.kinds.insert(index, (char)kind);
      }
   }

   public final void replaceText(String text) {
      int count = this.size();

      for(int i = 0; i < count; ++i) {
         if (this.isTextKind(i)) {
            this.items.setElementAt(text, i);
            return;
         }
      }

      this.addItem(4, text);
   }

   public final void addItem(int kind, Object item) {
      this.insertItem(this.size(), kind, item);
   }

   public ElementNode createElement(String name, String value) {
      ElementNode element;
      (element = new ElementNode()).name = name == null ? "" : name;
      element.value = value;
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
      return (kind = this.getKind(index)) == 4 || kind == 7 || kind == 5;
   }

   public void parse(PullParser parser) throws IOException, NestedException {
      boolean done = false;

      int eventType;
      do {
         switch(eventType = parser.getEventType()) {
         case 1:
         case 3:
            done = true;
            break;
         case 2:
            ElementNode element = this.createElement(parser.getName(), parser.getPrefix());
            this.addItem(2, element);
            element.parse(parser);
            break;
         default:
            if (parser.getText() != null) {
               this.addItem(eventType == 6 ? 4 : eventType, parser.getText());
            } else if (eventType == 6 && parser.getPrefix() != null) {
               this.addItem(6, parser.getPrefix());
            }

            parser.next();
         }
      } while(!done);

   }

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
