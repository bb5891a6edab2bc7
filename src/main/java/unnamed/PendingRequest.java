package unnamed;

/** A friend request not yet answered, as the raw value of a list entry (Contact.isPending); keeps the chat opened on it. */
public final class PendingRequest {

	public ChatController chat;
}
