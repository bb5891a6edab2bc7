package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

/** Sends HttpRequests to the Morange web server, each on its own thread; config maps link schemes to server paths. */
public final class HttpClient {

	/** Link scheme ("" for none, e.g. "SendSMS?...") -> path on the web server (setup fills it). */
	public final Hashtable config = new Hashtable();

	/** The web server paths of the link schemes. */
	public void setup(Hashtable paths) {
		paths.put("moapp", "page/");
		paths.put("momatrix", "json/momatrix/");
		paths.put("matrix", "json/matrix/");
		paths.put("req", "json/req/");
		paths.put("", "json/");
	}

	public void execute(HttpRequest request) {
		request.client = this;
		new Thread(request).start();
	}

	/** The http URL of a link: the server path of its scheme and the rest, a tab as '&', other characters %-encoded. */
	String address(String link) {
		int colon = link.indexOf(':');
		if (link.indexOf('?') >= 0 && link.indexOf('?') < colon) {
			colon = -1;
		}
		String path = (String) config.get(colon < 0 ? "" : link.substring(0, colon));
		if (path == null) {
			return link;
		}
		StringBuffer b = new StringBuffer("http://").append(MORANGE.instance.getAppProperty("Server")).append(':')
				.append(MORANGE.instance.getAppProperty("WebPort")).append('/').append(path);
		for (int i = colon + 1; i < link.length(); i++) {
			char c = link.charAt(i);
			if (c == '\t') {
				b.append('&');
			} else if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~/:?&=%".indexOf(c) >= 0) {
				b.append(c);
			} else {
				b.append(StringUtils.urlEncode(String.valueOf(c)));
			}
		}
		return b.toString();
	}
}
