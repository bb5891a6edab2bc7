package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** A message of a chat: text, sender, direction (0 system, 1 in, 2 out), time, delivery state and stored picture. */
public final class ChatMessage {

	public final ChatController chat;
	public final Contact sender;
	public final String text;
	public final String id;
	public final byte direction;
	public final long time;
	/** Out: 0 sending, 5 waiting for a login, 3 delivered (66), 1 seen / 2 read (65), 4 failed. In: 101 new, 100 seen. */
	public byte status;
	/** 1 when written while logged in, 0 when it waits for the next login. */
	public final byte channel;
	/** The record store key of its picture or file ("CI_" + id). */
	public String imageRef;
	public Object extra;
	/** Shown in the marked colour. */
	public boolean flagged;

	public ChatMessage(ChatController chat, Contact sender, String text, String id, byte direction, long time) {
		this.chat = chat;
		this.sender = sender;
		this.text = text;
		this.id = id;
		this.direction = direction;
		this.time = time;
		this.channel = (byte) (MORANGE.instance.session.connectionState == 1 ? 1 : 0);
	}

	/** A message kept by toVector(); one that was still under way is failed now. */
	public ChatMessage(ChatController chat, Vector v) {
		this(chat, null, (String) v.elementAt(4), (String) v.elementAt(3), ((Byte) v.elementAt(0)).byteValue(),
				((Long) v.elementAt(2)).longValue());
		status = ((Byte) v.elementAt(1)).byteValue();
		if (isPending()) {
			status = 4;
		}
		imageRef = (String) v.elementAt(5);
		flagged = ((Boolean) v.elementAt(6)).booleanValue();
	}

	public Vector toVector() {
		Vector v = new Vector();
		v.addElement(new Byte(direction));
		v.addElement(new Byte(status));
		v.addElement(new Long(time));
		v.addElement(id);
		v.addElement(text);
		v.addElement(imageRef);
		v.addElement(new Boolean(flagged));
		return v;
	}

	public boolean isPending() {
		return status == 0 || status == 5;
	}

	public boolean isQueued() {
		return channel == 0;
	}

	public boolean awaitsReceipt() {
		return direction == 2;
	}

	public boolean isHighlighted() {
		return flagged;
	}

	public Image getStatusIcon() {
		if (direction != 2) {
			return status == 101 ? Images.get(Images.FRIENDS_ICON) : Images.empty;
		}
		return Images.get(status == 4 ? Images.busy : status == 5 ? Images.away : status == 0 ? Images.invisible
				: status == 1 || status == 2 ? Images.defaultContact : Images.CHATS_ICON);
	}

	public void setState(byte state) {
		status = state;
		chat.screen.refreshMessage(this);
	}

	/** Drops the stored picture of a message that leaves the chat. */
	public void release() {
		if (imageRef != null) {
			RecordStorage.delete(imageRef);
			imageRef = null;
		}
	}
}
