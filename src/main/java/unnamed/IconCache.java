package unnamed;

import javax.microedition.lcdui.Image;

/** The icons of list entries that have no picture of their own. */
public final class IconCache {

	public static final int pending = Images.PENDING;
	public static final int placeholder = Images.PLACEHOLDER;

	public static Image get(int id) {
		return Images.load(id);
	}
}
