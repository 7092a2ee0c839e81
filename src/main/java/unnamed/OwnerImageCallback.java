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



	OwnerImageCallback(final TextElement owner, final boolean b) {
		this.owner = owner;
		this.isNormalImage = b;
	}



	/**
	 * If the image is null, we assume it couldn't be downloaded so we set the
	 * TextElement's image to null.
	 */
	public final void onImageLoaded(final Image im) {
		if (this.isNormalImage) {
			TextElement.setImage(this.owner, im);
			TextElement.setEmpty(this.owner, false);
		} else {
			TextElement.setFocusImage(this.owner, im);
			TextElement.setFocusImageEmpty(this.owner, false);
		}
		TextElement.layoutText(this.owner);
		TextElement.layoutImages(this.owner);
		TextElement.getController(this.owner).repaintRegion(this.owner.x, this.owner.y, this.owner.getWidth(),
				TextElement.getController(this.owner).cellHeight);
	}

}
