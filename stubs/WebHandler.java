// Stands in for the Morange server: an HTTP handler for the paths under one prefix.
import java.io.IOException;
import java.util.Map;

public interface WebHandler {
    /** The answer body, or null for 404; user is null when the X-Morange-User/Pass headers do not log in;
     *  contentType[0] may be set (default "application/json; charset=utf-8"). */
    byte[] handle(String user, String path, Map<String, String> query, byte[] body, String[] contentType) throws IOException;
}
