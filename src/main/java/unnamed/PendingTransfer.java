package unnamed;

/** A picture or file sent in a chat, until the friend's client confirms it; selected when it failed, it goes again. */
public final class PendingTransfer implements Refreshable {

	final ChatMessage message;
	private final byte[] data;

	public PendingTransfer(ChatMessage message, byte[] data) {
		this.message = message;
		this.data = data;
	}

	public boolean isActive() {
		return message.isPending();
	}

	/** Stops waiting for the confirmation (and resending). */
	public void cancel() {
		synchronized (AckWaiter.waiters) {
			for (int i = AckWaiter.waiters.size() - 1; i >= 0; i--) {
				AckWaiter w = (AckWaiter) AckWaiter.waiters.elementAt(i);
				if (w.owner == message) {
					w.cancel();
				}
			}
		}
	}

	public void activate() {
		if (message.status == 4) {
			message.chat.transfer(message, data);
		}
	}

	/** The friend can be reached again: a failed transfer goes again. */
	public void refresh() {
		activate();
	}
}
