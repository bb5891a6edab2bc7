package unnamed;

/** Receiver of the frames of one session service in the generic Message2 form. */
public interface ServiceListener {
	void handleMessage(Message2 message);
}
