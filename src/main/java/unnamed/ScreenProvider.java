/*
 * Exposes the drawing canvas, region bounds, view host and view of a screen.
 */
package unnamed;

public interface ScreenProvider {
	public Object getDisplayCanvas();
        public Bounds getBounds();
	public ViewHost getViewHost();
     public ExpressionElement getView();
}
