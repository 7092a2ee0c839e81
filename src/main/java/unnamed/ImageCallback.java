package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Interface for use with asynchronously loading images. Once an image has been
 * loaded, the onImageLoaded() method is invoked so the implementing class can
 * process the newly downloaded Image parameter.
 */
interface ImageCallback {


	/**
	 * Allows the implementing class to do work with a newly downloaded image.
	 *
	 * @param image -- The downloaded image, or null if the image could not be
	 *      downloaded.
	 */
	public void onImageLoaded(Image image);

}
