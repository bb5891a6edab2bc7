package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

/** An HTTP request of the feed for the link of a post's action; its answer goes to the handler. */
public final class FeedConnection extends BrowserController implements Runnable {

	/** The headers of the request. */
	public final Hashtable headers = new Hashtable();
	private ResponseHandler handler;
	private boolean pending;
	private String link;
	private byte[] body;

	/** Puts the login headers of the session into headers. */
	public void bind(Hashtable headers) {
		headers.put("X-Morange-User", StringUtils.nonNull(MORANGE.instance.userName));
		headers.put("X-Morange-Pass", StringUtils.nonNull(MORANGE.instance.password));
	}

	public void setHandler(ResponseHandler handler) {
		this.handler = handler;
	}

	/** Whether a request runs; the handler clears it when it has the answer. */
	public synchronized void setPending(boolean pending) {
		this.pending = pending;
	}

	/** Requests the link (a GET, or a POST of body when post), on a thread of its own when async; false while one runs. */
	public synchronized boolean send(String url, byte[] body, Hashtable headers, String type, boolean async, boolean post) {
		if (pending) {
			return false;
		}
		pending = true;
		link = url;
		this.body = post ? body : null;
		if (async) {
			new Thread(this).start();
		} else {
			run();
		}
		return true;
	}

	/** "req:<rest>" is /json/req/<rest> on the server's WebPort; the characters of a link other than letters, digits,
	 *  "-_.~/:" are %-encoded; http(s) links stay as they are. */
	private static String httpUrl(String link) {
		if (StringUtils.startsWith(link, "http://") || StringUtils.startsWith(link, "https://")) {
			return link;
		}
		String path = StringUtils.startsWith(link, "req:") ? "json/req/" + link.substring(4) : link;
		path = StringUtils.replace(StringUtils.replace(StringUtils.urlEncode(path), "%2F", "/"), "%3A", ":");
		return "http://" + MORANGE.instance.getAppProperty("Server") + ":" + MORANGE.instance.getAppProperty("WebPort") + "/" + path;
	}

	/** Requests the link with the login headers (BrowserController.http). */
	public void run() {
		try {
			byte[] data = BrowserController.http(httpUrl(link), body);
			if (handler != null) {
				handler.handle(this, null, data);
			}
		} catch (Exception e) {
			MORANGE.log("CE.R: " + e);
			setPending(false);
			Dialog.show(Localizer.translate("Not sent, please try again"), null, null, 3000);
		}
	}
}
