package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** The record stores found at start-up (load(String[])); and the loaders of the images of a page. */
public class Loader {

	/** Names of the record stores at start-up (less the ones RecordCleaner deleted). */
	public static final Vector stores = new Vector();

	public static void load(String[] names) {
		stores.removeAllElements();
		for (int i = 0; names != null && i < names.length; i++) {
			stores.addElement(names[i]);
		}
	}

	/** The image loader of a page (by its title); it remembers the links that failed. */
	private static final Hashtable loaders = new Hashtable();
	private final Vector failed = new Vector();

	public static synchronized Loader forKey(String key) {
		if (key == null) {
			return null;
		}
		Loader loader = (Loader) loaders.get(key);
		if (loader == null) {
			if (loaders.size() > 16) {
				loaders.clear();
			}
			loader = new Loader();
			loaders.put(key, loader);
		}
		return loader;
	}

	/** Fetches the images of the links in missing (once each) into the ImageCache; url/image pairs go into loaded. */
	public void load(Vector missing, Vector loaded) {
		for (int i = 0; i < missing.size(); i++) {
			String url = (String) missing.elementAt(i);
			if (failed.contains(url) || loaded.contains(url)) {
				continue;
			}
			try {
				Image image = ImageDecoder.decode(BrowserController.http(url, null));
				if (image != Images.empty) {
					ImageCache.put(url, image);
					loaded.addElement(url);
					loaded.addElement(image);
					continue;
				}
			} catch (Exception e) {
				MORANGE.log("LD.L: " + url + " " + e);
			}
			failed.addElement(url);
		}
	}
}
