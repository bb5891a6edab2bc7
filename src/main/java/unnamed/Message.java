package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/** A protocol message in its generic form: a type byte and a list of typed values (FileNames.writeVector). */
public class Message {

	/** The session service of the chat and friends messages. */
	public static final byte CHAT_SERVICE = 20;

	/** Message states that ChatScreen.updateStatus reads as delivered and read. */
	public static final byte[] STATE_DELIVERED = {1};
	public static final byte[] STATE_READ = {2};

	public byte type;
	public Vector items = new Vector();

	public Message set(byte type, Vector items) {
		this.type = type;
		this.items = items == null ? new Vector() : items;
		return this;
	}

	public Message build(byte type, Vector items) {
		return set(type, items);
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(type);
		FileNames.writeVector(out, items == null ? new Vector() : items);
	}

	public Message readFrom(InputStream in) throws IOException {
		type = (byte) in.read();
		items = new Vector();
		FileNames.readVector(in, items);
		convert(type, items);
		return this;
	}

	private static void convert(byte type, java.util.Vector items) {
		// per-type client objects
		try {
			for (int i = 0; i < items.size(); i++) {
				Object o = items.elementAt(i);
				if (o instanceof byte[] && (type == 102 || type == 105 || type == 106)) {
					items.setElementAt(new ChatRoom(new java.io.ByteArrayInputStream((byte[]) o)), i);
				} else if (type == 111) {
					items.setElementAt(new ActionCommand(0, (String) o, Command.SCREEN, i, items.elementAt(i + 1)), i);
					items.removeElementAt(i + 1);
				} else if (type == 114) {
					HeaderItem group = new HeaderItem((String) o);
					group.setValue((byte) 1, (byte) 1);
					items.setElementAt(group, i);
				}
			}
		} catch (Exception e) {
			Main.MORANGE.log("M2.C: " + e);
		}
	}
}
