package unnamed;

import java.util.Vector;

/** Splits an XPath expression into steps and collects the matching nodes. */
public final class XPathEvaluator {
  
    /**
     * Calls must not overlap, because every evaluate appends to and finally empties the one steps
     * vector.
     */
    private static final XPathEvaluator instance = new XPathEvaluator();
    private Vector steps;
    
    public final Vector evaluate(MarkupBuffer doc,String expression) {
        
        int steps_size = -1;
        Vector context = null;
        try {
            if (steps == null)
                steps = new Vector();
            
            // A single leading "/" becomes its own root step. A leading "//" stays on its step,
            // which means descendant.
            if(!(expression.startsWith("//")) && expression.startsWith("/")) {
                steps.addElement("/");
                expression = expression.substring(1);
            }
            // parse the xpath into parts identified by "/"
            int index = 0;
            int prevIndex = 0;
            
            // Example: "a//b" gives the steps "a" and "//b", and "//a/b" gives "//a" and "b". A
            // trailing "/" adds no step.
            while ((prevIndex<expression.length()) && index != -1) {
                
                index = expression.indexOf("/",prevIndex); // returns -1, if not found.
                
                if(index == prevIndex) {
                    
                    if(prevIndex>0)
                        --prevIndex;
                    else if(index == 0)
                        ++index;
                    
                    index = expression.indexOf("/",index+1);
                    steps.addElement(expression.substring(prevIndex,(index==-1)?expression.length():index));
                    
                } else
                    steps.addElement(expression.substring(prevIndex, (index==-1)?expression.length():index));
                
                prevIndex = index + 1;
            }
            // initialize the context with the current result node..
            context = new Vector();
            context.addElement(doc);
            
            /** now pick up the each token from steps vector
              * and evaluate. Each path element (aka 'step' ) will either return
              * one 'node' or null or vector contiaining multiple 'nodes'. 
              */
            XPathStep step = new XPathStep();
            steps_size = steps.size();
            // buffer reused across steps to collect the matched nodes
            Vector matches = new Vector();
            
            for (int j=0; j<steps_size; ++j) {
                
                String stepName = (String)steps.elementAt(j);
                step.parse(stepName);
                
                // Each step runs on every context node in order, and results are concatenated
                // without removing duplicates.
                for (int i=0; i<context.size(); ++i) {
                    
                    Vector r;
                    // Strings from attribute or text() steps cannot be a context for a later step.
                    // The cast fails and the result is null.
                    if((r = step.select((MarkupBuffer)context.elementAt(i)))!=null) {
                        for (int k=0; k<r.size(); k++)
                            matches.addElement(r.elementAt(k));
                        
                        r.removeAllElements();
                    }
                }
                context.removeAllElements();
                for (int k=0; k<matches.size(); k++) {
                    context.addElement(matches.elementAt(k));
                }
                matches.removeAllElements();
            }
            // clear drops the predicate vector, so a new step object is made on each call.
            step.clear();
        } catch (Exception e) {
            // Any failure returns null, while no match returns an empty vector.
            context = null;
            System.out.println("ERROR: p_expression= "+expression+" size="+steps_size);
            e.printStackTrace();
        } finally {
            steps.removeAllElements();
        }
        return context;
    }
    /** supplies the singleton instance of this class.
      */
    public static XPathEvaluator getInstance () {
        return instance;
    }
  
}
