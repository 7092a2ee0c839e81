package unnamed;

import javax.microedition.lcdui.Image;

/**
 * TextElement callback class to receive the images.
 */
final class OwnerImageCallback implements ImageCallback {

	private final TextElement owner;

	// Flag to let callback know which is the source: false for focus image and
	// true for normal image.
	private boolean isNormalImage;



	OwnerImageCallback(final TextElement owner, final boolean isNormalImage) {
		this.owner = owner;
		this.isNormalImage = isNormalImage;
	}



	/**
	 * If the image is null, we assume it couldn't be downloaded so we set the
	 * TextElement's image to null.
	 */
	public final void onImageLoaded(final Image im) {
		// The has-image flag is set to false whether or not the image arrived. Then the text is
		// laid out again and one cell height of the owner's row is repainted.
		if (this.isNormalImage) {
			TextElement.setImage(this.owner, im);
			TextElement.setHasImage(this.owner, false);
		} else {
			TextElement.setFocusImage(this.owner, im);
			TextElement.setHasFocusImage(this.owner, false);
		}
		TextElement.layoutText(this.owner);
		TextElement.alignContent(this.owner);
		TextElement.getGrid(this.owner).repaintRegion(this.owner.x, this.owner.y, this.owner.getWidth(),
				TextElement.getGrid(this.owner).cellHeight);
	}

}
