package unnamed;

public final class ImageElement extends ContainerElem {
	protected LayoutWidget imageSpec;

	public ImageElement(ContentController cc, String name, int cn[], String attr, String binding, String image) {
		super(cc, name, cn, attr, image);
		this.imageSpec = new LayoutWidget(cc, binding);
	}

	protected final boolean hasOwnLayout() {
		return true;
	}

	protected final void activate() {
		super.activate();
		((ExecInterval) parent).findRenderer(navigable, 0).addItem(imageSpec.layout, elapsed);
	}

	protected final void reset() {
		super.reset();
		imageSpec.layout.setIdle();
	}

	protected final void acquireMedia() {
		super.acquireMedia();
		if (imageSpec != null) {
			imageSpec.layout.onShow();
		}
	}

	protected final void finishActors() {
		super.finishActors();
		imageSpec.dispose();
	}

}
