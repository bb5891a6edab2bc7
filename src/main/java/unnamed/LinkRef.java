package unnamed;

import java.util.Vector;

/** An image link of a page that is still to load, and where it goes. */
public final class LinkRef {

	public final String url;
	public final int x;
	public final int y;

	public LinkRef(String url, int x, int y) {
		this.url = url;
		this.x = x;
		this.y = y;
	}

	public static boolean contains(Vector refs, String url) {
		for (int i = 0; i < refs.size(); i++) {
			if (((LinkRef) refs.elementAt(i)).url.equals(url)) {
				return true;
			}
		}
		return false;
	}
}
