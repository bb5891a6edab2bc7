package unnamed;

/** A background request of a page script: fetches its link and hands the answer's text to PendingEventStore. */
public final class PendingEvent implements Runnable {

	private final String command;
	private final int requestId;
	private String status = "pending";

	public PendingEvent(String command, ScriptRunner runner, int requestId) {
		this.command = command;
		this.requestId = requestId;
	}

	public void start() {
		new Thread(this).start();
	}

	public void run() {
		String result = null;
		String error = null;
		try {
			result = StringUtils.decode(BrowserController.http(command, null));
			status = "done";
		} catch (Exception e) {
			error = e.toString();
			status = "failed";
		}
		PendingEventStore.getInstance().onFinished(this, result, error, status);
	}

	public JsonNode toJson() {
		JsonNode node = new JsonNode();
		node.put("command", command);
		node.put("id", new Integer(requestId));
		node.put("status", status);
		return node;
	}
}
