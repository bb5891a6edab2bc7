package unnamed;

/** A platform service that takes a text (the content handler of PlatformBridge). */
public interface TextCallback {
    void onText(String text);
}
