package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** A friend request the user received (a GetFriends "friends" row): who asks; activate() offers Accept and Reject. */
public final class FriendEntry implements CommandListener {

	private static final ActionCommand accept = new ActionCommand("Accept", Command.OK, 1);
	private static final ActionCommand reject = new ActionCommand("Reject", Command.CANCEL, 2);

	public final int id;
	public final String name;
	public final String pin;

	public FriendEntry(JsonNode row) {
		id = JsonNode.asInt(row.get("id"));
		name = JsonNode.asString(row.get("name"));
		pin = JsonNode.asString(row.get("pin"));
	}

	public FriendEntry(InputStream in) throws IOException {
		id = FileNames.readInt(FileNames.readBlock(in));
		name = StringUtils.decode(FileNames.readBlock(in));
		pin = StringUtils.decode(FileNames.readBlock(in));
	}

	public void writeTo(OutputStream out) throws IOException {
		FileNames.writeBlock(out, FileNames.fromInt(id));
		FileNames.writeBlock(out, StringUtils.encode(name));
		FileNames.writeBlock(out, StringUtils.encode(pin));
	}

	public void activate() {
		FriendsManager m = FriendsManager.getInstance();
		String text = StringUtils.isEmpty(name) ? m.noNameTemplate : StringUtils.replace(m.template, "%NAME%", name);
		Vector choices = new Vector();
		choices.addElement(accept);
		choices.addElement(reject);
		BaseView.instance.showMenu(StringUtils.orDefault(text, name), this, choices, 0);
	}

	/** Accept asks the asker back (105 with his PIN: the server makes both friends); Reject drops the request. */
	public void commandAction(Command c, Displayable d) {
		if (c == accept) {
			SessionController.getInstance().addContactByPin(pin);
		} else {
			new HttpRequest().send("req:reject?id=" + id);
		}
		Vector entries = FriendRequestsScreen.getInstance().stack;
		entries.removeElement(this);
		FriendRequestsScreen.getInstance().setRequests(entries);
	}
}
