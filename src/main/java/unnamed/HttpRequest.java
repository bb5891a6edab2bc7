package unnamed;

import Main.MORANGE;

/** One HTTP request (a link) to the Morange web server: its answer's text goes to the callback (null on failure). */
public final class HttpRequest implements Runnable {

	private String url;
	private byte[] body;
	private TextCallback callback;
	HttpClient client;

	public HttpRequest() {
	}

	/** method: "" (GET; POST when there is a body). */
	public HttpRequest(String method, String url, byte[] body, TextCallback callback) {
		this.url = url;
		this.body = body;
		this.callback = callback;
	}

	/** Sends the link without a callback: the answer's "message" is shown. */
	public void send(String url) {
		this.url = url;
		HttpClient http = new HttpClient();
		http.setup(http.config);
		http.execute(this);
	}

	public void run() {
		String text = null;
		try {
			text = StringUtils.decode(BrowserController.http(client.address(url), body));
		} catch (Exception e) {
			MORANGE.log("HR.R: " + e);
		}
		if (callback != null) {
			callback.onText(text);
		} else {
			showMessage(text);
		}
	}

	/** Shows the "message" of a JSON answer, if it has one. */
	public static void showMessage(String json) {
		JsonNode answer = new JsonNode(json == null ? "{}" : json);
		if (answer.has("message")) {
			BaseView.instance.showMessage(JsonNode.asString(answer.get("message")), 1);
		}
	}
}
