// Stands in for the Morange server: a socket service that the core hands the frames of one service number.
import java.io.IOException;

public interface Service {
    /** A frame from client c: type = the first payload byte; payload = the whole payload (with that byte). */
    void handle(Client c, int type, String id, byte[] payload) throws IOException;
}
