// Stand-in for JSR-120 javax.wireless.messaging.Message (not served by MicroEmulator): the member the client uses.
package javax.wireless.messaging;

public interface Message {
    String getAddress();
}
