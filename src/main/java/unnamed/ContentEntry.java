package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** An HTTP request of the feed for the link of a post's action; its answer goes to the handler (PROTOCOL.md "Feed"). */
public final class ContentEntry extends BrowserController implements Runnable {

	/** The headers of the request. */
	public final Hashtable request = new Hashtable();
	private ResponseHandler handler;
	private boolean pending;
	private String link;
	private byte[] body;
	private Hashtable headers;
	private String type;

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
		this.headers = headers;
		this.type = type;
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

	public void run() {
		HttpConnection c = null;
		try {
			c = (HttpConnection) Connector.open(httpUrl(link));
			c.setRequestMethod(body == null ? HttpConnection.GET : HttpConnection.POST);
			for (Enumeration e = headers.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				c.setRequestProperty(key, (String) headers.get(key));
			}
			if (body != null) {
				c.setRequestProperty("Content-Type", StringUtils.orDefault(type, "application/octet-stream"));
				OutputStream out = c.openOutputStream();
				out.write(body);
				out.close();
			}
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode());
			}
			InputStream in = c.openInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				data.write(buffer, 0, n);
			}
			in.close();
			if (handler != null) {
				handler.handle(this, null, data.toByteArray());
			}
		} catch (Exception e) {
			MORANGE.log("CE.R: " + e);
			setPending(false);
			Dialog.show(Localizer.translate("Not sent, please try again"), null, null, 3000);
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (IOException e) {
				MORANGE.log("CE.C: " + e);
			}
		}
	}
}
