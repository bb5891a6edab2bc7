package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Callback that receives a photo.
 */
public interface PhotoListener {

	/**
	 * Called with a photo.
	 *
	 * @param data Raw photo bytes.
	 * @param image Image of the photo.
	 * @param name Name of the photo.
	 */
	public void onPhotoReceived(byte[] data, Image image, String name);

	/**
	 * Whether this listener is ready to process a photo.
	 */
	public boolean isReady();
}
