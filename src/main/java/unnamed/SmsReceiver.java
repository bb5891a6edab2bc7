package unnamed;

/** Receives SMS on a port (JSR-120, where the platform has it) and hands each text to a Listener. */
public interface SmsReceiver {
    void listen(String port, Listener listener);
}
