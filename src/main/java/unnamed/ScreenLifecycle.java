package unnamed;

/** A screen that opens and closes itself over the home page (a chat, the feed). */
public interface ScreenLifecycle {
}
