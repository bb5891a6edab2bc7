package unnamed;

/** A screen that shows chat activity (chats, the Friends list, the feed). */
public interface ChatListener {
}
