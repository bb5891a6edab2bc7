package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** The images of server pages by their address, kept while memory allows. */
public final class ImageCache {

	private static final Hashtable images = new Hashtable();

	public static Image get(String url) {
		return url == null ? null : (Image) images.get(url);
	}

	public static void put(String url, Image image) {
		if (images.size() > 64) {
			images.clear();
		}
		images.put(url, image);
	}
}
