package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Receiver of the frames of one session service that reads its own message objects. */
public interface SessionListener {
	Message readMessage(int version, InputStream in) throws IOException;

	void onMessage(String id, Message message);
}
