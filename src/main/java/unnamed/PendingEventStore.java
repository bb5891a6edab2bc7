package unnamed;

import java.util.Vector;

public final class PendingEventStore {

    private Object lock = new Object();

    private Vector pending = new Vector();

    private ScriptRunner listener;

    private int listenerId;

    private static PendingEventStore instance;

    private PendingEventStore() {
        instance = this;
    }

    public static synchronized PendingEventStore getInstance() {
        PendingEventStore pendingEventStore;
        if (instance != null) {
            pendingEventStore = instance;
        } else {
            pendingEventStore = new PendingEventStore();
        }
        return pendingEventStore;
    }

    public final void enqueue(String command, ScriptRunner runner, int requestId) {
        PendingEvent event = new PendingEvent(command, runner, requestId);
        synchronized (this.pending) {
            this.pending.addElement(event);
        }
        event.start();
    }

    public final JsonNode snapshot() {
        JsonNode root;
        synchronized (this.pending) {
            root = new JsonNode();
            for (int i = 0; i < this.pending.size(); i++) {
                root.add(((PendingEvent) this.pending.elementAt(i)).toJson());
            }
        }
        return root;
    }

    public final void setListener(ScriptRunner scriptRunner, int requestId) {
        synchronized (this.lock) {
            this.listener = scriptRunner;
            this.listenerId = requestId;
        }
    }

    public final void onFinished(PendingEvent event, String result, String error, String status) {
        int remainingCount;
        synchronized (this.pending) {
            this.pending.removeElement(event);
            remainingCount = this.pending.size();
        }
        ScriptRunner runner;
        int requestId;
        synchronized (this.lock) {
            runner = this.listener;
            requestId = this.listenerId;
        }
        if (runner != null && requestId >= 0) {
            runner.reset();
            runner.params.index = requestId;
            runner.params.texts[0] = StringUtils.trim(result);
            runner.params.texts[1] = StringUtils.trim(error);
            runner.params.texts[2] = StringUtils.trim(status);
            runner.params.ints[0] = remainingCount;
            runner.run();
        }
    }
}
