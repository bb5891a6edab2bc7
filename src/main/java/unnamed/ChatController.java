package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** The chat with one friend: an entry of the Friends list while it is open; it owns its ChatScreen and sends what is written. */
public class ChatController extends Contact {

	private static Contact me;

	/** The friend's entry of the Friends list. */
	private final Contact contact;
	public final ChatScreen screen;
	/** Orders the open chats. */
	public final long createdAt = System.currentTimeMillis();
	/** While the chat is open; its friend then stays listed when offline friends are hidden. */
	public boolean active = true;
	private boolean alerting;

	public ChatController(Contact contact) {
		this.contact = contact;
		contact.setOpenChat(this);
		setOpenChat(this);
		setAccount(contact.getAccount());
		link(this);
		parent = Owner.chatsItem.children;
		screen = new ChatScreen(this);
		load();
		OpenChats.getInstance().chats.addElement(this);
		FriendsList.getInstance().addChatItem(this);
		FriendsList.getInstance().onChatAdded(this);
	}

	public Contact getChat() {
		return contact;
	}

	/** The entry that stands for me in this chat: the account's own profile, or the server profile. */
	public Contact getSelf() {
		Buddy account = contact.getAccount();
		if (account != null) {
			return account.profile;
		}
		if (me == null) {
			me = new Contact().setRawValue(SessionController.getInstance().selfContact);
		}
		return me;
	}

	public Image getImage() {
		return getSelf().getAvatar();
	}

	public String getName() {
		return contact.getName();
	}

	public Image getIcon() {
		return contact.getIcon();
	}

	public Image getStatusIcon() {
		return alerting ? Images.get(Images.FRIENDS_ICON) : contact.getStatusIcon();
	}

	public boolean isSameAs(ListItem other) {
		return other == this;
	}

	/** Shows the chat. */
	public void open() {
		screen.show();
	}

	/** Marks the entry while the chat has messages not seen yet. */
	public void setAlerting(boolean on) {
		alerting = on;
		notifyChanged();
	}

	/** The friend's typing state: 1 typing, 2 stopped. */
	public void setTyping(byte state) {
		screen.setTyping(state == 1);
	}

	/** The friend can be written to (again), or not. */
	public void setOnline(boolean online) {
		if (online) {
			screen.refreshItems();
		} else {
			screen.disableWriting();
		}
	}

	public void onResume() {
		refreshHeader();
	}

	public void refreshHeader() {
		if (screen == null) {
			return; // still being made
		}
		screen.updateTypingText();
		screen.refreshAvatars();
	}

	public void onPause() {
		screen.setTyping(false);
		screen.closeScreen();
	}

	/** Ends the chat: off the Friends list, its messages and kept history dropped. */
	public void close() {
		active = false;
		contact.setOpenChat(null);
		link(null);
		OpenChats.getInstance().chats.removeElement(this);
		FriendsList.getInstance().removeChatItem(this);
		screen.setTyping(false);
		screen.releaseMessages();
		String store = storeName();
		if (store != null) {
			RecordStorage.delete(store);
		}
	}

	/** Makes chat the one that the friend's ChatRoom opens and gets messages (ChatRoom.getChat). */
	private void link(ChatController chat) {
		if (contact.getRawValue() instanceof ChatRoom) {
			((ChatRoom) contact.getRawValue()).session.setValue((byte) 1, chat);
		}
	}

	private String storeName() {
		Object room = contact.getRawValue();
		return room instanceof ChatRoom ? ((ChatRoom) room).getStoreName() : null;
	}

	/** Keeps the messages of the open chat in its record store (a server friend's chats only). */
	public void saveMessages() {
		String store = storeName();
		if (store == null || !active) {
			return;
		}
		Vector all = new Vector();
		synchronized (screen.items) {
			for (int i = 0; i < screen.items.size(); i++) {
				Object data = ((Component) screen.items.elementAt(i)).getData();
				if (data instanceof ChatMessage) {
					all.addElement(((ChatMessage) data).toVector());
				}
			}
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileNames.writeVector(out, all);
			RecordStorage.save(store, out.toByteArray());
		} catch (Exception e) {
			MORANGE.log("CC.OC: " + e);
		}
	}

	private void load() {
		String store = storeName();
		byte[] data = store == null ? null : RecordStorage.load(store);
		if (data == null) {
			return;
		}
		Vector all = new Vector();
		try {
			FileNames.readVector(new ByteArrayInputStream(data), all);
		} catch (Exception e) {
			MORANGE.log("CC.L: " + e);
		}
		for (int i = 0; i < all.size(); i++) {
			ChatMessage m = new ChatMessage(this, (Vector) all.elementAt(i));
			screen.appendMessage(m);
			byte[] kept = m.imageRef == null ? null : RecordStorage.load(m.imageRef);
			if (kept != null) {
				show(m.imageRef, kept, ImageDecoder.decode(kept) != Images.empty);
			}
		}
	}

	public boolean hasMessage(String id, String text) {
		return screen.hasMatchingMessage(id, text);
	}

	/** A message from the friend; read: the friend's client saw it already on another device. */
	public ChatMessage addMessageAt(String text, int color, long time, String id, boolean read) {
		ChatMessage m = screen.addMessageWithOptions(contact.getShortName(), text, color, contact.getAvatar(), contact, id,
				time, read ? (byte) 100 : (byte) -1);
		m.flagged = color >= 0;
		setValue((byte) 2, text);
		if (m.status == 101) {
			setAlerting(true);
		}
		MORANGE.instance.alert(1000, MORANGE.bringToFront, MORANGE.vibrationOn, MORANGE.flashOn,
				MORANGE.audioAlertOn ? "/newmsg.wav" : null);
		return m;
	}

	public ChatMessage ping(Object id) {
		return addMessageAt(Localizer.translate("Ping"), -1, 0L, (String) id, false);
	}

	/** A picture from the friend, or a file when the data is no image. */
	public ChatMessage addPicture(Image image, byte[] data, String id, String name) {
		boolean picture = image != null && image != Images.empty;
		ChatMessage m = addMessageAt(picture ? Localizer.translate("Picture") : label(name, data), -1, 0L, id, false);
		m.imageRef = store(id, data, picture);
		return m;
	}

	/** The 65 receipt of one of my messages: 1 delivered, 2 read. */
	public void updateStatus(String id, byte event) {
		screen.updateStatus(id, event);
	}

	public void sendToServer(String text, String id, ChatMessage message) {
		queue(message);
		setValue((byte) 2, text);
		FriendsManager.getInstance().sendText(contact.getRawValue(), text, id, message, false);
	}

	public void sendPing() {
		ChatMessage m = screen.addMessage("", Localizer.translate("Ping"), getImage(), getSelf());
		queue(m);
		FriendsManager.getInstance().sendPing(contact.getRawValue(), m.id, m);
	}

	/** Tells the friend that I write (1) or stopped (2). */
	public void sendTyping(byte state) {
		FriendsManager.getInstance().sendStatus(contact.getRawValue(), state);
	}

	public void sendPicture(byte[] data, Image image) {
		send(data, true, Localizer.translate("Picture"));
	}

	public void sendFile(byte[] data, String name) {
		send(data, ImageDecoder.decode(data) != Images.empty, name);
	}

	private void send(byte[] data, boolean picture, String name) {
		String id = FileNames.newName();
		ChatMessage m = screen.addMessageWithOptions("", label(name, data), 0, getImage(), getSelf(), id, 0L, (byte) -1);
		if (picture) {
			m.imageRef = store(id, data, true);
		}
		FormGroup line = new FormGroup(screen);
		line.setText(Localizer.translate("Sending") + " " + name);
		line.setData(new PendingTransfer(m, data));
		screen.addScreenItem(line);
		transfer(m, data);
		screen.scrollToBottom();
	}

	/** Sends (again) a picture or file whose message is m. */
	void transfer(ChatMessage m, byte[] data) {
		m.setState((byte) 0);
		queue(m);
		FriendsManager.getInstance().sendData(contact.getRawValue(), data, m.id, m);
	}

	/** A message sent while logged out waits for the next login (its frame is kept by the session). */
	private static void queue(ChatMessage m) {
		if (MORANGE.instance.session.connectionState != 1) {
			m.setState((byte) 5);
		}
	}

	private static String label(String name, byte[] data) {
		return Localizer.translate("File") + (StringUtils.isEmpty(name) ? "" : ": " + name) + " (" + (data.length + 1023) / 1024 + " KB)";
	}

	/** Keeps a picture or file of the chat in the record store and shows it: a picture, or a line that saves the file. */
	private String store(String id, byte[] data, boolean picture) {
		String ref = "CI_" + id;
		RecordStorage.save(ref, data);
		show(ref, data, picture);
		return ref;
	}

	/** Shows a kept picture, or a line that saves the kept file. */
	private void show(String ref, byte[] data, boolean picture) {
		Component item;
		if (picture) {
			LocalFile thumb = new LocalFile(data);
			FileNames.shrink(thumb, -1);
			item = screen.createPictureItem();
			((ImageItem) item).setImage(thumb.icon);
			item.setTag(ref);
		} else {
			item = new FormGroup(screen);
			((FormGroup) item).setText(Localizer.translate("Save") + " " + Localizer.translate("File"));
			item.setData(new FileTransfer(screen, ref));
		}
		screen.addScreenItem(item);
	}
}
