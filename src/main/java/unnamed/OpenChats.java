package unnamed;

import java.util.Vector;

/** The open chats: opens a server friend's chat (FriendsManager.openFriendById) and passes the server's chat state to it. */
public final class OpenChats {

	private static OpenChats instance;

	/** The open chats (ChatController). */
	public final Vector chats = new Vector();

	public static synchronized OpenChats getInstance() {
		if (instance == null) {
			instance = new OpenChats();
		}
		return instance;
	}

	public static void init() {
		getInstance();
	}

	/** A new chat with the friend of room. */
	public static ChatController create(ChatRoom room) {
		return new ChatController(FriendsList.getInstance().ensureFriend(room));
	}

	/** Brings a chat to the front. */
	public void show(Object chat) {
		((ChatController) chat).open();
	}

	/** The friend is online (true) or not, as the friends list says. */
	public static void applyOnline(ChatController chat, boolean online) {
		chat.setOnline(online);
	}

	/** The friend's typing state. */
	public static void applyTyping(ChatController chat, byte state) {
		chat.setTyping(state);
	}
}
