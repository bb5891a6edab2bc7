package unnamed;

/** A link handler that stands for a server service (FriendsManager: the "mochat" links). */
public interface Endpoint extends UrlHandler {
}
