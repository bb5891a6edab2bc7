package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Fetches server pages over HTTP, shows them and submits their forms; one per home tab. */
public class BrowserController {

	/** The view shown before the present one, and the screen shown now (both kept by BaseView.show). */
	public static BaseView previous;
	public static Screen currentScreen;

	private static BrowserController defaultController;

	/** The tab bar drawn under this controller's pages. */
	public ButtonBar buttonBar;
	/** The screen this controller shows now. */
	public Screen screen;
	/** The last page answer, kept for the page cache. */
	public byte[] lastResponse;
	/** reloading: the shown page is being reloaded; locked: a form submission is on its way. */
	public boolean reloading;
	public boolean locked;

	private boolean open;
	private boolean busy;
	private int generation;
	private final Hashtable responses = new Hashtable();

	public BrowserController() {
	}

	/** The controller of the screens that are not on a home tab. */
	public static synchronized BrowserController getDefault() {
		if (defaultController == null) {
			defaultController = new BrowserController();
		}
		return defaultController;
	}

	/** Repaints the screen on show. */
	public static void refresh() {
		BaseView view = BaseView.instance.current;
		if (view != null) {
			view.refresh();
		}
	}

	/** A link relative to a base: "/x" from the base's scheme or host, "?q" on the base, "x" beside its last part. */
	public static String resolve(String base, String url) {
		if (StringUtils.isEmpty(url) || StringUtils.isEmpty(base) || hasScheme(url)) {
			return url;
		}
		int q = base.indexOf('?');
		if (q >= 0 && url.charAt(0) != '?') {
			base = base.substring(0, q);
		}
		int colon = base.indexOf(':');
		if (url.charAt(0) == '?') {
			return base + url;
		}
		if (url.charAt(0) == '/') {
			int host = StringUtils.startsWith(base, "http") ? base.indexOf('/', colon + 3) : -1;
			return host > 0 ? base.substring(0, host) + url : base.substring(0, colon + 1) + url.substring(1);
		}
		return base.substring(0, Math.max(base.lastIndexOf('/'), colon) + 1) + url;
	}

	private static boolean hasScheme(String url) {
		int colon = url.indexOf(':');
		int end = url.indexOf('/');
		int q = url.indexOf('?');
		return colon > 0 && (end < 0 || colon < end) && (q < 0 || colon < q);
	}

	/** The HTTP address of a link: "moapp:<rest>" and other app links are pages under /page/, http(s) stays. */
	public static String toHttp(String link) {
		if (StringUtils.startsWith(link, "moapp:")) {
			link = link.substring(6);
		}
		if (StringUtils.startsWith(link, "http://") || StringUtils.startsWith(link, "https://")) {
			return link;
		}
		StringBuffer b = new StringBuffer("http://").append(MORANGE.instance.getAppProperty("Server")).append(':')
				.append(MORANGE.instance.getAppProperty("WebPort")).append("/page/");
		for (int i = 0; i < link.length(); i++) {
			char c = link.charAt(i);
			if (c <= ' ' || c == '"' || c == '#' || c > '~') {
				b.append(StringUtils.urlEncode(String.valueOf(c)));
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	/** GET (body null) or POST a link with the user's headers; the answer's bytes. */
	public static byte[] http(String link, byte[] body) throws IOException {
		HttpConnection c = (HttpConnection) Connector.open(toHttp(link));
		try {
			c.setRequestMethod(body == null ? HttpConnection.GET : HttpConnection.POST);
			c.setRequestProperty("X-Morange-User", StringUtils.nonNull(MORANGE.instance.userName));
			c.setRequestProperty("X-Morange-Pass", StringUtils.nonNull(MORANGE.instance.password));
			if (body != null) {
				c.setRequestProperty("Content-Type", "application/x-morange-form");
				OutputStream out = c.openOutputStream();
				out.write(body);
				out.close();
			}
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode());
			}
			InputStream in = c.openInputStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				all.write(buf, 0, n);
			}
			in.close();
			return all.toByteArray();
		} finally {
			c.close();
		}
	}

	///**** loading ****///

	/** Loads a link into a page of this controller (a cached answer unless reload); redirect: show it when loaded. */
	public void fetch(String path, String base, FormPage page, javax.microedition.lcdui.CommandListener listener, boolean reload, boolean redirect) {
		String url = resolve(base, path);
		if (listener != null) {
			page.setCommandListener(listener);
		}
		byte[] cached = reload || url == null ? null : (byte[]) responses.get(url);
		load(page, url, null, cached, redirect ? 2 : 1);
	}

	/** Opens a link in a new page titled key until it loads: mode 0 on top of the current view, 1 as a tab's first page. */
	public void navigate(String key, String url, int mode, Object data) {
		FormPage page = new FormPage(this);
		page.title = key;
		byte[] body = data instanceof byte[] ? (byte[]) data : null;
		load(page, url, body, mode == 1 && body == null ? (byte[]) responses.get(url) : null, mode == 1 ? 2 : 1);
	}

	/** Follows a Navigation from a page: replace, or push it on top. */
	public boolean navigateTo(FormPage from, Navigation nav, boolean push) {
		if (nav == null || StringUtils.isEmpty(nav.url)) {
			return false;
		}
		navigate(null, from.resolveUrl(nav.url), push ? 0 : 1, null);
		return true;
	}

	/** Sends the page's form (FormPage.writeRequest) unless a required field is empty; the answer opens on top. */
	public void submit(FormPage page) {
		String url = page.resolveUrl(page.requestUrl);
		synchronized (page.items) {
			for (int i = 0; i < page.items.size(); i++) {
				Component c = (Component) page.items.elementAt(i);
				if (c instanceof StyledTextField && c.getStyle("required") != null
						&& StringUtils.isEmpty(((StyledTextField) c).getText())
						&& StringUtils.normalize(c.getPath()).indexOf(StringUtils.normalize(page.filterKey)) >= 0) {
					page.currentRequest = null;
					page.requestUrl = null;
					BaseView.instance.showMessage(Localizer.translate("Please fill in") + ": " + StringUtils.nonNull(c.label), 0);
					return;
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			page.writeRequest(out);
		} catch (IOException e) {
			MORANGE.log("BC.S: " + e);
			return;
		}
		locked = !StringUtils.isEmpty(url); // load starts nothing without an address
		load(new FormPage(this), url, out.toByteArray(), null, 1);
	}

	/** Loads the shown page again from the server. */
	public void reload() {
		if (screen instanceof FormPage && !StringUtils.isEmpty(screen.getPath())) {
			fetch(screen.getPath(), null, (FormPage) screen, null, true, false);
		}
	}

	/**
	 * Loads (or takes from cached) a page's bytes in a thread, then its images. show: 1 on top of the view the user was
	 * on if he stayed there, 2 always, in place of the view on show.
	 */
	private void load(final FormPage page, final String url, final byte[] body, final byte[] cached, final int show) {
		if (StringUtils.isEmpty(url)) {
			return;
		}
		final int id;
		synchronized (this) {
			id = ++generation;
		}
		final BaseView origin = BaseView.instance.current;
		reloading = page == screen;
		open = true;
		setBusy(true);
		new Thread() {
			public void run() {
				try {
					byte[] bytes = cached != null ? cached : http(url, body);
					if (id != generation || !MORANGE.instance.loggedIn) {
						return;
					}
					lastResponse = bytes;
					page.pageUrl = url;
					page.baseUrl = url;
					page.dispose();
					page.loadBytes(bytes, true);
					BaseView now = BaseView.instance.current;
					if (show == 2 || now == origin || now == page) {
						screen = page;
						BaseView.instance.show(page, show == 2 ? 2 : now == page ? 1 : 0);
					}
					page.isAllLoaded();
				} catch (Exception e) {
					MORANGE.log("BC.L: " + url + " " + e);
					if (id == generation) {
						BaseView.instance.showMessage(Localizer.translate("Connection failed"), 0);
					}
				} finally {
					if (id == generation) {
						locked = false;
						setBusy(false);
					}
				}
			}
		}.start();
	}

	/** Keeps a page's answer for its link (null forgets it). */
	public void storeResponse(FormPage page, byte[] bytes) {
		String path = page.getPath();
		if (path != null) {
			if (bytes == null) {
				responses.remove(path);
			} else {
				responses.put(path, bytes);
			}
		}
	}

	/** The images are in: repaints this controller's page and the screen on show (the tab bar's icons). */
	public void finishLoad() {
		invalidate();
		refresh();
	}

	/** Drops the load on its way. */
	public void stopLoading() {
		synchronized (this) {
			generation++;
		}
		locked = false;
		setBusy(false);
	}

	/** Stops loading and forgets the cached answers. */
	public void reset() {
		stopLoading();
		responses.clear();
	}

	///**** state ****///

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
		invalidate();
	}

	/** Whether the controller has been used to reach the server. */
	public boolean isOpen() {
		return open;
	}

	public void open() {
		open = true;
	}

	public boolean isVisible() {
		return screen != null && screen.isActive();
	}

	public boolean canGoBack() {
		return screen != null && screen.previous != null;
	}

	/** Makes the page the one this controller shows (a page that loads its content itself). */
	public void setPage(FormPage page) {
		screen = page;
	}

	/** Makes a view this controller's screen, and shows it in place of the old one when that was on show. */
	public void show(View view) {
		boolean visible = isVisible();
		setScreen(view);
		if (visible && !screen.isActive()) {
			BaseView.instance.show(screen, 2);
		}
	}

	public void setScreen(View view) {
		screen = (Screen) view;
	}

	/** Marks tab index of the tab bar as chosen; open: also opens it. */
	public void selectTab(byte index, boolean open) {
		if (buttonBar != null) {
			if (open) {
				buttonBar.select(index);
			} else {
				buttonBar.selected = index;
				invalidate();
			}
		}
	}

	public void invalidate() {
		if (screen != null) {
			screen.invalidate();
		}
	}
}
