package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Takes the frames of a service (Session decodes them with readResponse) and the answers of FeedConnection requests. */
public interface ResponseHandler {

	Response readResponse(int service, InputStream in) throws IOException;

	void onResponse(String id, Response response);

	/** The answer of a FeedConnection request: key is the entry, data the body. */
	void handle(Object key, FormPage page, byte[] data);
}
