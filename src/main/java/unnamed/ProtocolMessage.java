/*
 * Reads and writes one protocol message as a type byte followed by a body whose layout depends on
 * that type, keeping the decoded parts in the inherited items vector. readFrom replaces items with
 * what it parses, and writeTo serializes items back out, so callers must fill items in the order
 * writeTo expects for that type. The two methods handle different sets of types. A type a method
 * does not list leaves items empty on read and writes only the type byte on write.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ProtocolMessage extends Message {
	
	/**
	 * Parsed as hexadecimal when the class loads, so a property of "1A" gives 26 and the default
	 * gives 5; a non-hex value makes class initialization throw.
	 */
	public static final int messageIdentifier = Integer.parseInt(MORANGE.instance.getPropertyOrDefault("IMSI", "5"), 16);
	
	public final Message readFrom(InputStream in) throws IOException {
		type = (byte) in.read();
		// A fresh vector on each call, so rereading into the same object drops the previous items.
		items = new Vector();
		switch (type) {
		case 1: {
			items.addElement(new Contact(in));
			items.addElement(new Contact(in));
			String message = StringUtils.decode(FileNames.readBytes(in));
			items.addElement(message);
		}
			break;
		case 2:
		case 3:
		case 6:
		case 7:
		case 26:
			// These types carry no count; contacts are read until the stream reports no bytes
			// available.
			while (in.available() > 0) {
				items.addElement(new Contact(in));
			}
			break;
		case 4:
			items.addElement(new Contact(in));
			items.addElement(new Byte((byte) in.read()));
			break;
		case 10: {
			items.addElement(new Buddy(new Contact(in)));
			byte code = (byte) in.read();
			items.addElement(new Byte(code));
		}
			break;
		case 13:
			in.skip(in.available());
			break;
		case 18:
			items.addElement(new Byte((byte) in.read()));
			items.addElement(StringUtils.decode(FileNames.readBlock(in)));
			items.addElement(FileNames.readBytes(in));
			break;
		case 19:
		case 27: {
			items.addElement(new Buddy(new Contact(in)));
			// Each counted entry adds two items, a contact and its decoded icon, so items ends
			// with 1 + 2 × size elements.
			int size = FileNames.readCount(in);
			for (int j = 0; j < size; j++) {
				items.addElement(new Contact(in));
				byte[] icon = FileNames.readBytes(in);
				items.addElement(ImageDecoder.decode(icon));
			}
		}
			break;
		case 21: {
			items.addElement(new Buddy(new Contact(in)));
			items.addElement(new Byte((byte) in.read()));
			int count = FileNames.readCount(in);
			for (int k = 0; k < count; k++) {
				items.addElement(new Contact(in));
			}
		}
			break;
		case 28: {
			items.addElement(new Buddy(new Contact(in)));
			int count = FileNames.readCount(in);
			for (int k = 0; k < count; k++) {
				items.addElement(new Contact(in));
			}
		}
			break;
		case 34: {
			// A leading count byte; at end of stream read returns -1, and the loop then adds
			// nothing.
			int k = in.read();
			for (int j = 0; j < k; j ++) {
				items.addElement(new Byte((byte) in.read()));
			}
		}
			break;
		case 35: {
			items.addElement(new Buddy(new Contact(in)));
			Contact contact = new Contact(in);
			contact.setRequestFlag((byte) 0, true);
			items.addElement(contact);
		}
			break;
		default:
			break;
		}
		return this;
	}

	public final void writeTo(OutputStream out) throws IOException {
		out.write(type);
		switch (type) {
		case 1:
			((Contact) items.elementAt(0)).writeEntry(out, 0);
			((Contact) items.elementAt(1)).writeEntry(out, 0);
			FileNames.writeText(out, StringUtils.encode((String) items.elementAt(2)));
			return;
		case 2:
		case 3:
		case 5:
		case 11:
			((Buddy) items.elementAt(0)).profile.writeEntry(out, 0);
			return;
		case 4:
			((Buddy) items.elementAt(0)).profile.writeCompact(out);
			return;
		case 6:
			return;
		case 12:
		case 13:
		case 29:
		case 30:
			((Buddy) items.elementAt(0)).profile.writeEntry(out, 0);
			FileNames.writeString(out, StringUtils.encode((String) items.elementAt(1)));
			return;
		case 18:
			out.write(((Byte) items.elementAt(0)).byteValue());
			FileNames.writeLength(out, 24);
			return;
		case 21:
			((Buddy) items.elementAt(0)).profile.writeEntry(out, 0);
			out.write(((Byte) items.elementAt(1)).byteValue());
			// The count leaves out the leading buddy and byte, e.g. five items write a count of 3
			// followed by items 2 to 4.
			FileNames.writeLength(out, items.size() - 2);
			for (int i = 2; i < items.size(); i++) {
				((Contact) items.elementAt(i)).writeEntry(out, 0);
			}
			return;
		case 23:
			((Buddy) items.elementAt(0)).profile.writeEntry(out, 0);
			out.write(((Byte) items.elementAt(1)).byteValue());
			return;
		case 28:
			((Buddy) items.elementAt(0)).profile.writeEntry(out, 0);
			// The count leaves out the leading buddy, e.g. four items write 3.
			FileNames.writeLength(out, items.size() - 1);
			for (int i = 1; i < items.size(); i++) {
				((Contact) items.elementAt(i)).writeEntry(out, 0);
			}
			return;
		case 33:
			((Buddy) items.elementAt(0)).profile.writeEntry(out, 0);
			FileNames.writeString(out, StringUtils.encode((String) items.elementAt(1)));
			out.write(((Byte) items.elementAt(2)).byteValue());
			return;
		default:
			return;
		}
	}

}
