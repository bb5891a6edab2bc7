package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/** The loaded server pages by title (FormPage.setTitle keeps it). */
public final class PageRegistry {

	private static PageRegistry instance;

	/** title -> PageEntry. */
	public final Hashtable pages = new Hashtable();

	public static synchronized PageRegistry getInstance() {
		if (instance == null) {
			instance = new PageRegistry();
		}
		return instance;
	}

	/** The entry of the page loaded from a link, or null. */
	public PageEntry find(String url) {
		for (Enumeration e = pages.elements(); url != null && e.hasMoreElements();) {
			PageEntry entry = (PageEntry) e.nextElement();
			if (url.equals(entry.url)) {
				return entry;
			}
		}
		return null;
	}
}
