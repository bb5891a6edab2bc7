package unnamed;

import Main.MORANGE;

/** The home after login (mohomepage:ShowHomeTabs): the server page "moapp:home" whose tab bar shows the tabs. */
public final class HomePage {

	private static HomePage instance;

	public final BrowserController controller = new BrowserController();
	public final HomeSection section;

	private HomePage() {
		section = new HomeSection(new FormPage(controller), "moapp:home");
		section.page.setContent(null, null, true);
		section.page.pageUrl = section.url;
		section.page.markDirty();
		controller.setPage(section.page);
		Event.register(HomeLinkHandler.homeUrl, section.page);
	}

	public static synchronized HomePage getInstance() {
		if (instance == null) {
			instance = new HomePage();
		}
		return instance;
	}

	public BrowserController getContent() {
		return controller;
	}

	/** Loads the home from the server and shows it (its first tab); the login screen when no one is logged in. */
	public void reload() {
		if (!MORANGE.instance.loggedIn) {
			MORANGE.instance.startLogin();
			return;
		}
		// The Friends and Feed tabs show these screens; they register themselves for their links.
		Navigator.current();
		EventFeedScreen.getInstance();
		controller.fetch(section.url, null, section.page, null, true, true);
	}

	/** Loads the home again and opens its first tab. */
	public void openStartPage() {
		reload();
	}

	/** Refresh: force loads the home again, else the screen on show is drawn again (its "$:" values too). */
	public void refresh(boolean force) {
		if (force) {
			reload();
		} else {
			BrowserController.refresh();
		}
	}
}
