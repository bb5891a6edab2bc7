package unnamed;

/** Runs the work posted to a MessageDispatcher under a key. */
public interface MessageHandler {
	void handle(MessageDispatcher dispatcher, Object key);
}
