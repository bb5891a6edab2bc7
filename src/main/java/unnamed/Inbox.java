package unnamed;

/**
 * The chats' part of the login life cycle: it sets up the room links and answers, reopens the chats kept from
 * the last run, forgets another user's chats, and lets the open chats write only while logged in.
 */
public final class Inbox implements LoginListener {

	private static Inbox instance;

	private String user;

	private Inbox() {
		ServerRequests.getInstance();
		HistoryManager.getInstance();
	}

	public static synchronized Inbox getInstance() {
		if (instance == null) {
			instance = new Inbox();
		}
		return instance;
	}

	/** Another user: the chats of the one before are forgotten (their kept messages stay for that user). */
	public void setUser(String user) {
		if (!StringUtils.isEqual(user, this.user)) {
			OpenChats.getInstance().chats.removeAllElements();
		}
		this.user = user;
	}

	/** Reopens the chats whose messages were kept (ChatController.saveMessages at the last shutdown). */
	public void refresh() {
		FriendsManager friends = FriendsManager.getInstance();
		JsonNode ids = friends.getFriendIds();
		for (int i = 0; i < ids.size(); i++) {
			ChatRoom room = friends.getFriendById(JsonNode.asInt(ids.getRow(i)));
			if (room != null && room.getChat() == null && RecordStorage.load(room.getStoreName()) != null) {
				OpenChats.create(room);
			}
		}
	}

	public void activate() {
		setWritable(true);
	}

	public void deactivate() {
		setWritable(false);
	}

	private static void setWritable(boolean online) {
		for (int i = 0; i < OpenChats.getInstance().chats.size(); i++) {
			ChatController chat = (ChatController) OpenChats.getInstance().chats.elementAt(i);
			chat.setOnline(online && chat.getChat().isAvailable());
		}
	}
}
