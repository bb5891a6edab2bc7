package unnamed;

/** Opens app links as server pages (friend homepages, details) and gives the friends list screen. */
public final class Navigator {

	private static Navigator instance;

	public static synchronized Navigator getInstance() {
		if (instance == null) {
			instance = new Navigator();
		}
		return instance;
	}

	/** The friends list (the Friends tab's screen). */
	public static FriendsList current() {
		return FriendsList.getInstance();
	}

	/**
	 * The server page of an app link ("moapp:" + link); open: shows it, the page already loaded when current is that
	 * page, else a new load. Returns the page link, to keep as the current target.
	 */
	public static String rewriteUrl(Object current, String url, boolean open) {
		String page = StringUtils.startsWith(url, "moapp:") ? url : "moapp:" + url;
		if (open) {
			PageEntry entry = page.equals(current) ? PageRegistry.getInstance().find(page) : null;
			if (entry != null) {
				BaseView.instance.show(entry.page, 0);
			} else {
				Browser.getInstance().navigate(page);
			}
		}
		return page;
	}

	/** Forgets the page of a target that rewriteUrl gave. */
	public static void clearTarget(Object target) {
		PageEntry entry = PageRegistry.getInstance().find((String) target);
		if (entry != null) {
			PageRegistry.getInstance().pages.remove(entry.title);
		}
	}
}
