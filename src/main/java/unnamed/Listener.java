package unnamed;

/** Receiver of texts that came from the server outside the session (SMS push). */
public interface Listener {
	void logServerText(String displayText, String serverText);
}
