package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/** A member of a chat room in RoomMembersList: user name (0), name (1), presence (byte 1) and the server's actions on them. */
public final class RoomMember extends ListItem {

	/** ActionCommands whose tag is the link of the action. */
	public final Vector actions = new Vector();

	/** From the room server's [String user, String name, Byte status, Vector of label and link pairs]. */
	public RoomMember(Vector member) {
		super(RoomMembersList.getInstance());
		setValue((byte) 0, (String) member.elementAt(0));
		setValue((byte) 1, (String) member.elementAt(1));
		setValue((byte) 1, member.elementAt(2));
		Vector links = (Vector) member.elementAt(3);
		for (int i = 0; i + 1 < links.size(); i += 2) {
			actions.addElement(new ActionCommand(0, (String) links.elementAt(i), Command.SCREEN, i, links.elementAt(i + 1)));
		}
	}

	public String getField(int index) {
		return index == 1 ? Contact.getStatusText(getByte((byte) 1), false) : super.getField(index);
	}
}
