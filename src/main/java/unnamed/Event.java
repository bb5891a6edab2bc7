package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A tab of the home tab bar: label, link and the links of its icons (normal, chosen, background of the chosen tab) with
 * its own page controller; also the registry of the screens shown for a link (Screen.openUrl asks open).
 */
public final class Event {

	/** link -> the screen registered for it. */
	private static final Hashtable screens = new Hashtable();

	public final String label;
	public final String link;
	public final String iconUrl;
	public final String selectedIconUrl;
	public final String selectedBackgroundUrl;
	public final Image[] images = new Image[3];
	/** The tab's page controller. */
	public final BrowserController controller = new BrowserController();

	public Event(String label, String link, String iconUrl, String selectedIconUrl, String selectedBackgroundUrl) {
		this.label = label;
		this.link = link;
		this.iconUrl = iconUrl;
		this.selectedIconUrl = selectedIconUrl;
		this.selectedBackgroundUrl = selectedBackgroundUrl;
	}

	public static void register(String key, Screen screen) {
		screens.put(key, screen);
	}

	public static void setScreen(String key, View screen) {
		screens.put(key, screen);
	}

	public static View getScreen(String key) {
		Object screen = screens.get(key);
		return screen instanceof View ? (View) screen : null;
	}

	/** Shows the screen registered for a link (through its home tab when it has one); false when there is none. */
	public static boolean open(String url) {
		Object screen = screens.get(url);
		if (!(screen instanceof BaseView)) {
			return false;
		}
		ButtonBar bar = HomePage.getInstance().section.page.getButtonBar();
		for (int i = 0; bar != null && i < bar.buttons.size(); i++) {
			if (url.equals(((Event) bar.buttons.elementAt(i)).link)) {
				bar.select((byte) i);
				return true;
			}
		}
		BaseView.instance.show((BaseView) screen, 0);
		return true;
	}

	/** The tab was chosen: its registered screen (told by onEvent when it listens), else its server page. */
	public void activate() {
		Object target = screens.get(link);
		if (target instanceof BaseView) {
			if (target instanceof Screen) {
				controller.screen = (Screen) target;
				if (StringUtils.isEmpty(((Screen) target).title)) {
					((Screen) target).title = label;
				}
			}
			if (target instanceof EventListener) {
				((EventListener) target).onEvent(this);
			}
			BaseView.instance.show((BaseView) target, 2);
		} else if (StringUtils.startsWith(link, "moapp:")) {
			controller.navigate(label, link, 1, null);
		} else {
			Screen.openUrl(link);
		}
	}
}
