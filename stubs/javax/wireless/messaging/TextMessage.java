// Stand-in for JSR-120 javax.wireless.messaging.TextMessage (not served by MicroEmulator): the member the client uses.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();
}
