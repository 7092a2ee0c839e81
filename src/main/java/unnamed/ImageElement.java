/*
 * A container element whose content is a LayoutWidget built from the binding string. It adds that
 * widget's panel to the parent's renderer on activate, idles the panel on reset, shows it when
 * media are acquired and disposes it with the actors.
 */
package unnamed;

public final class ImageElement extends ContainerElem {
	protected LayoutWidget layoutWidget;

	public ImageElement(ContentController cc, String name, int cn[], String attr, String binding, String image) {
		super(cc, name, cn, attr, image);
		this.layoutWidget = new LayoutWidget(cc, binding);
	}

	protected final boolean hasOwnLayout() {
		return true;
	}

	protected final void activate() {
		// The parent must be an ExecInterval for this cast.
		super.activate();
		((ExecInterval) parent).findRenderer(navigable, 0).addItem(layoutWidget.layout, elapsed);
	}

	protected final void reset() {
		super.reset();
		layoutWidget.layout.setIdle();
	}

	protected final void acquireMedia() {
		super.acquireMedia();
		if (layoutWidget != null) {
			layoutWidget.layout.onShow();
		}
	}

	protected final void finishActors() {
		super.finishActors();
		layoutWidget.dispose();
	}

}
