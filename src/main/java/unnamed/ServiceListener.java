package unnamed;

/** Receiver of the frames of one session service in the generic Message form. */
public interface ServiceListener {
	void handleMessage(Message message);
}
