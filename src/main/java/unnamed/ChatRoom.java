package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A friend of the Morange service (or the user himself, SessionController.selfContact): id, name, PIN, presence, and
 * the chat kept with him. Bytes: one typed vector (writeTo).
 */
public final class ChatRoom {

	public int id;
	public String name;
	/** A chat room's topic, server and page history (RoomMembersList). */
	public String topic;
	public int server;
	public Vector history;
	/** The friend's group (114) for the user: how he added him. */
	public String group = "";
	/** 0 the id (list key), 1 blocked by the user, 4 PIN, 6 sort key (the name). */
	public final Attributes account = new Attributes(), info = account;
	/** 0 the id, 1 the open chat, 2 the homepage's history. */
	public final Attributes session = new Attributes();
	/** 0 default entry, 1 the chat (Contact.setGroup), 5 the presence text shown under the name. */
	public final Attributes settings = new Attributes();
	/** 0 the picture, 1 online (SessionController hands it to OpenChats.applyOnline). */
	public final Attributes profile = new Attributes();
	private byte status;
	private byte options;
	private int unread;
	private boolean pictureAsked;

	public ChatRoom(int id, String name) {
		set(id, name, "", Buddy.STATUS_OFFLINE.byteValue(), (byte) 0, false);
	}

	/** The url-encoded query form: userId, name, pin, status. */
	public ChatRoom(String query) {
		Hashtable p = new Hashtable();
		StringUtils.parseParams(query, p, "&");
		set(StringUtils.toInt((String) p.get("userId"), 10, 0), StringUtils.nonNull((String) p.get("name")),
				StringUtils.nonNull((String) p.get("pin")), (byte) StringUtils.toInt((String) p.get("status"), 10, 0), (byte) 0, false);
	}

	public ChatRoom(InputStream in) throws IOException {
		Vector v = new Vector();
		FileNames.readVector(in, v);
		set(((Integer) v.elementAt(0)).intValue(), StringUtils.nonNull((String) v.elementAt(1)), StringUtils.nonNull((String) v.elementAt(2)),
				((Byte) v.elementAt(3)).byteValue(), ((Byte) v.elementAt(4)).byteValue(), ((Boolean) v.elementAt(5)).booleanValue());
		if (v.size() > 6) {
			group = (String) v.elementAt(6);
		}
	}

	public void writeTo(OutputStream out) throws IOException {
		Vector v = new Vector();
		v.addElement(new Integer(id));
		v.addElement(name);
		v.addElement(info.getField((byte) 4));
		v.addElement(new Byte(status));
		v.addElement(new Byte(options));
		v.addElement(new Boolean(account.isFlagSet((byte) 1)));
		if (group.length() > 0) {
			v.addElement(group);
		}
		FileNames.writeVector(out, v);
	}

	private void set(int id, String name, String pin, byte status, byte options, boolean blocked) {
		this.id = id;
		this.name = name;
		this.status = status;
		this.options = options;
		account.put((byte) 0, new Integer(id));
		account.put((byte) 1, blocked);
		account.put((byte) 4, pin);
		account.put((byte) 6, name);
		session.put((byte) 0, new Integer(id));
		profile.put((byte) 1, status != Buddy.STATUS_OFFLINE.byteValue());
		PresenceStatus a = PresenceStatus.get(status);
		settings.put((byte) 5, a == null ? null : a.name);
	}

	/** Takes the newer state the server sent; a friend's shows in the Friends list. */
	public void mergeFrom(ChatRoom o) {
		set(o.id, o.name, o.info.getField((byte) 4), o.status, o.options, o.account.isFlagSet((byte) 1));
		group = o.group;
		if (this != SessionController.instance.selfContact) {
			refreshState();
		}
	}

	/** Shows the friend's state in the Friends list, and asks for his picture once (S->C 28 fills it). */
	public void refreshState() {
		FriendsList.getInstance().updateFriendFromAccount(this);
		if (!pictureAsked) {
			pictureAsked = true;
			Vector v = new Vector();
			v.addElement(new Integer(id));
			v.addElement(new Short((short) Buddy.getIconSize()));
			v.addElement(new Short((short) 0));
			SessionController.sendMessage((byte) 28, v, FileNames.generateName(), 2, null);
		}
	}

	/** Without a session (a friend from the cache, a lost connection) the friend shows offline until the server tells. */
	public void activate() {
		set(id, name, info.getField((byte) 4), Buddy.STATUS_OFFLINE.byteValue(), options, account.isFlagSet((byte) 1));
		refreshState();
	}

	/** The friend is gone: his chat history goes too. */
	public void dispose() {
		RecordStorage.delete(getStoreName());
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return name;
	}

	public String getDisplayName() {
		return name;
	}

	public String getShortName() {
		return Contact.truncateName(name);
	}

	public int getStatusCode() {
		return status;
	}

	public boolean isOnline() {
		return profile.getFlag((byte) 1);
	}

	public boolean hasOption(int option) {
		return (options & option) != 0;
	}

	public Image getStateIcon() {
		return Buddy.getStatusIcon(status);
	}

	public Image getPresenceIcon() {
		return Buddy.getStatusIconFor(status, true);
	}

	public Image getDefaultImage() {
		return Buddy.getStatusIcon(status);
	}

	/** The friend's picture, else the plain contact icon (never null). */
	public Image getAvatar() {
		Object image = getPicture();
		return image instanceof Image && image != Images.empty ? (Image) image : Images.defaultIcon;
	}

	/** The picture the server sent; null before it answered. */
	public Object getPicture() {
		return profile.getValue((byte) 0);
	}

	public ChatController getChat() {
		return (ChatController) session.getValue((byte) 1);
	}

	public ChatController getController() {
		return getChat();
	}

	public void openChat() {
		FriendsManager.getInstance().openFriendById(id, true, false);
	}

	public void leave() {
		FriendsManager.openObject(this);
	}

	public boolean usesRoomFiles() {
		return server != 0;
	}

	public String getStoreName() {
		return "FCH_" + id;
	}

	public int getUnreadCount() {
		return unread;
	}

	public void countUnread(String packetId) {
		unread++;
	}

	/** The friend's message was shown at once: tell him it is seen (65 event 1). */
	public void markDelivered(String packetId) {
		FriendsManager.sendReceipt(this, packetId, Message.STATE_DELIVERED[0]);
	}

	/** The user read the friend's message (65 event 2). */
	public void markRead(String packetId) {
		unread = 0;
		FriendsManager.sendReceipt(this, packetId, Message.STATE_READ[0]);
	}

	/** For page scripts: {"id", "name", "pin", "status"}. */
	public JsonNode toNode() {
		JsonNode n = new JsonNode();
		n.put("id", new Integer(id));
		n.put("name", name);
		n.put("pin", info.getField((byte) 4));
		n.put("status", new Integer(status));
		return n;
	}
}
