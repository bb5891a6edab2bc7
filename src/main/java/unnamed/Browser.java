package unnamed;

/** Opens links as server pages in the page controller of the screen on show. */
public final class Browser {

	private static Browser instance;

	public static synchronized Browser getInstance() {
		if (instance == null) {
			instance = new Browser();
		}
		return instance;
	}

	/** Opens a link (relative to the page on show) on top of it; an empty link opens the broadcast page. */
	public void navigate(String url) {
		if (StringUtils.isEmpty(url)) {
			broadcast("");
			return;
		}
		BaseView view = BaseView.instance.current;
		BrowserController controller = view instanceof FormPage ? ((FormPage) view).controller
				: view instanceof ItemListScreen ? ((ItemListScreen) view).controller : BrowserController.getDefault();
		if (view instanceof Screen) {
			url = ((Screen) view).resolveUrl(url);
		}
		controller.navigate(null, url, 0, null);
	}

	/** Opens the page that sends a text to the friends chosen there. */
	public void broadcast(String text) {
		navigate("moapp:broadcast?text=" + StringUtils.urlEncode(StringUtils.nonNull(text)));
	}
}
