package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The mochatroom: links: ShowRooms (the room list from the room server, a room opens its members), AddFriend?pin=, and
 * the room pages (ViewPeerDetails?username=...) opened as server pages; push opens a link and keeps it in a room's history.
 */
public final class HistoryManager implements UrlHandler, javax.microedition.lcdui.CommandListener {

	private static HistoryManager instance;

	private HistoryManager() {
		Screen.registerUrlHandler("mochatroom", this);
	}

	public static synchronized HistoryManager getInstance() {
		if (instance == null) {
			instance = new HistoryManager();
		}
		return instance;
	}

	/** Adds url to a room's history (a Vector of links) and opens it when open is true. */
	public static Vector push(Vector history, String url, boolean open) {
		if (history == null) {
			history = new Vector();
		}
		history.addElement(url);
		if (open) {
			Screen.openUrl(url);
		}
		return history;
	}

	public boolean handleUrl(String url) {
		String link = url.substring(url.indexOf(':') + 1);
		int q = link.indexOf('?');
		Hashtable params = new Hashtable();
		if (q >= 0) {
			StringUtils.parseParams(link.substring(q + 1), params, "&");
			link = link.substring(0, q);
		}
		if ("ShowRooms".equals(link)) {
			ServerRequests.send(ServerRequests.ROOMS, (byte) 10, null, FileNames.nextRequestId(), 2, null);
		} else if ("AddFriend".equals(link)) {
			SessionController.getInstance().addContactByPin((String) params.get("pin"));
		} else {
			Screen.openUrl("moapp:" + url);
		}
		return true;
	}

	/** The rooms [Integer id, String name, String topic, Integer members] as a menu; a choice opens its member list. */
	public void showRooms(Vector rooms) {
		Vector commands = new Vector();
		for (int i = 0; i < rooms.size(); i++) {
			Vector r = (Vector) rooms.elementAt(i);
			ChatRoom room = new ChatRoom(((Integer) r.elementAt(0)).intValue(), (String) r.elementAt(1));
			room.topic = (String) r.elementAt(2);
			room.server = ServerRequests.ROOMS;
			commands.addElement(new ActionCommand(0, room.name + " (" + r.elementAt(3) + ")", Command.SCREEN, i + 1, room));
		}
		commands.addElement(Screen.dialogCancelCommand);
		BaseView.instance.current.showMenu("", this, commands, 0);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == Screen.dialogCancelCommand) {
			return;
		}
		RoomMembersList list = RoomMembersList.getInstance();
		list.showRoom((ChatRoom) ((ActionCommand) c).tag);
		list.activate();
	}
}
