package unnamed;

import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/** 
  * Parses a single XPath location step and selects the matching nodes from a context node.
  */
public final class XPathStep {
         
    private String axis;
    private String nodeName;
    private String prefix;
    private String predicate;
    
    // vector to collect possible multiple predicates.
    private Vector predicates = new Vector();
      
    /** call this method to load an XPath expression. 
     *    
     */
    protected final void parse(String p_expression) {
      
        // Prefix and predicates are reset on each parse. The axis and node name are reassigned
        // below.
        predicate = prefix = null;
        predicates.removeAllElements();
        
        String path = null;
        
        int index = p_expression.indexOf("[");
        
        if (index != -1) { 
            // The text from the first '[' to the last ']' is split into separate predicates.
            // Example: "a[1][@x='y']" gives "1" and "@x='y'", and path "a".
            predicate = p_expression.substring(index + 1, p_expression.lastIndexOf(']'));
            path = p_expression.substring(0, index);
            
            index = predicate.indexOf("]");
            while(index != -1) {
                predicates.addElement(predicate.substring(0,index));
                //increment by '1' to offset '[' character
                int tmp = predicate.indexOf("[",index+1);
                
                predicate = predicate.substring(tmp+1);
                index = predicate.indexOf("]");
            }
            // adds absolutely the last stored preidocate string.
            predicates.addElement(predicate);
        } else
            path = p_expression;
        
        axis= "";
        
        // This returns before the prefix split, so a prefixed descendant name is compared whole
        // against the element name.
        if(path.startsWith("//")) {
            nodeName = path.substring(2);
            axis= "descendant"; 
            return;
        } else if(path.equals("/")) {
            nodeName = "/"; 
            return;
        } else if(path.startsWith("..")) {
            axis = "parent";
            nodeName = "..";
        } else if(path.startsWith(".")) {
            nodeName = ".";
        } else if(path.indexOf("::")==-1) { 
            //we want attributes only if axis is not defined
            if(path.startsWith("@")) {
                axis = "attribute";
                path = path.substring(1);
            } else {
                axis ="child";
              }
        }else if((index = path.indexOf("::"))!=-1) { 
            // axis is specified.
            axis = path.substring(0,index);
            path = path.substring(index+2);
        }
        
        nodeName = path;
        /* now nodeName contains a string which may be a valid (or invalid) qname.
         * we extract the 'prefix' if we detect a ':' in the string.
         */
        if((index = nodeName.indexOf(":")) != -1) {
            prefix = nodeName.substring(0, index);
            nodeName = nodeName.substring(index + 1);
        }
    }
    
    /** this method collects in-scope nodes that satisfies a given step.
     */
    protected final Vector select(MarkupBuffer context) {
        
        Vector v = new Vector();
        //---- 'child' or 'descendant' axis tests
        if (axis.equals("child") || axis.equals("descendant") ) {
          
            if(context != null) {
                
                int size = context.size();
                
                for (int i = 0; i < size; ++i) {
                    
                    // kind 2: element child
                    if (context.getKind(i) == XmlPullParser.START_TAG) {
                        
                        ElementNode node = (ElementNode)context.getItem(i);
                        String n = node.getName();
                        
                        // kXML keeps a prefixed name whole ("p:item"): a prefixed step compares the local name and the prefix
                        if (nodeName.equals("*") || nodeName.equals(prefix == null ? n : n.substring(n.indexOf(':') + 1))|| nodeName.equals("node()")) {
                          
                            if( (prefix != null && n.startsWith(prefix + ":")) || prefix == null) {
                                v.addElement(node);
                            }
                        } else if(nodeName.equals("text()")) {
                            // For text() on an element, the element's first item is added.
                            v.addElement(node.getText(0));
                        }
                        // Descendant search runs under every element child, matched or not.
                        if (axis.equals("descendant")) {
                            collectDescendants(node, v);
                        }
                    // kind 4: text child
                    } else if (context.getKind(i) == XmlPullParser.TEXT) {
                        if(nodeName.equals("text()"))
                            v.addElement( context.getText(i));
                      }
                }
            }
        }
        //---- 'parent' axis tests
        if(axis.equals("parent") ) {
            if(context != null) {
                // The context must be an ElementNode here.
                v.addElement(((ElementNode)context).getParent());
            }
        }
        //---- 'attribute' axis test
        if(axis.equals("attribute")) {
            if(context != null) {
                ElementNode node = (ElementNode) context;
                // The attribute is looked up with no namespace. Its string value is added, not a
                // node.
                String attr = node.getAttribute("",nodeName);
                if(attr != null)
                    v.addElement(attr);
            }
        }
        //---- logic for self op
        if(axis.equals("")) {
            if(nodeName.equals("/")) {
                // A context that is not an element is taken as the document itself. An element
                // climbs to its topmost parent.
                if(!(context instanceof ElementNode)) {
                    v.addElement(context);
                    return v;
                } else {
                    //look upwards
                    MarkupBuffer t;
                    while((t = ((ElementNode)context).getParent()) != null) {
                        context = t;
                    }
                    v.addElement(context);
                }
            } else if(nodeName.equals(".")) {
                v.addElement(context);
            }
        }
        // if any predicates supplied, then filter the collected nodes using predicates.
        if(predicates.size()>0) {
            
            ExpressionContext c = new ExpressionContext();
            
            // Each predicate filters the result of the one before it.
            for(int index = 0;index < predicates.size(); ++index) {
                v = c.filter(v, (String)predicates.elementAt(index));
            }
        }
        return v;
    }
    
    /** releases the state of this step.
      */
    protected final void clear() {
        // After clear, parse cannot be called again because predicates is null.
        axis = null;
        nodeName=null;
        prefix=null;
        predicate=null;
        predicates.removeAllElements();
        predicates = null;
    }
    
    /** collects matching element descendants of the given node;
      * the children of a matching element are not searched.
      */
    private void collectDescendants(MarkupBuffer context, Vector v) {
        
        int size = context.size();
        
        for (int i = 0; i < size; ++i) {
            if (context.getKind(i) == XmlPullParser.START_TAG) {
                MarkupBuffer child = (MarkupBuffer)context.getItem(i);
                String n = ((ElementNode)child).getName();
                if ((nodeName.equals("*") || nodeName.equals(prefix == null ? n : n.substring(n.indexOf(':') + 1))) && (prefix == null || n.startsWith(prefix + ":"))) {
                    v.addElement(child);
                } else {
                    collectDescendants(child, v);
                }
            }
        }
    }
    
}
