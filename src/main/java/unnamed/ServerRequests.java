package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/** Requests to the room server (session service 50) and its answers: the room list (10) and a room's members (11). */
public final class ServerRequests implements SessionListener {

	/** The session service of the rooms. */
	public static final int ROOMS = 50;

	private static ServerRequests instance;

	private ServerRequests() {
		MORANGE.instance.session.router.register(ROOMS, this);
	}

	public static synchronized ServerRequests getInstance() {
		if (instance == null) {
			instance = new ServerRequests();
		}
		return instance;
	}

	/** Sends a Message to a room server (a service number); extra comes back with the answer to id. */
	public static void send(int server, byte type, Vector items, String id, int flags, Object extra) {
		MORANGE.instance.session.sendRequest(id, server, flags, new Message().build(type, items), extra);
	}

	public Message readMessage(int version, InputStream in) throws IOException {
		return new Message().readFrom(in);
	}

	public void onMessage(String id, Message message) {
		Object room = MORANGE.instance.session.receive(id);
		if (message.type == 10) {
			HistoryManager.getInstance().showRooms(message.items);
			return;
		}
		RoomMembersList list = RoomMembersList.getInstance();
		if (message.type != 11 || room == null || room != list.currentRoom) {
			return;
		}
		list.setUpdating(false);
		list.clear();
		for (int i = 0; i < message.items.size(); i++) {
			list.addEntry(new RoomMember((Vector) message.items.elementAt(i)));
		}
		list.setUpdating(true);
		list.hideProgress();
	}
}
