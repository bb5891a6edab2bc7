// Stand-in for JSR-120 javax.wireless.messaging.MessageConnection (not served by MicroEmulator): the member the client uses.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    Message receive() throws IOException;
}
