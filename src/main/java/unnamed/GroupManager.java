package unnamed;

import java.util.Vector;

/** The group chats: kept when opened, their page shown, and messages sent to every member. */
public final class GroupManager {

	private static GroupManager instance;

	private final Vector groups = new Vector();

	public static synchronized GroupManager getInstance() {
		if (instance == null) {
			instance = new GroupManager();
		}
		return instance;
	}

	public void addGroup(ChatGroup group) {
		if (!groups.contains(group)) {
			groups.addElement(group);
		}
	}

	public static void showGroup(ChatGroup group) {
		if (group.url instanceof String) {
			Screen.openUrl((String) group.url);
		}
	}

	/** Sends a text (action 0) or a picture (2) to each member. */
	public void sendToGroup(Object group, byte action, byte[] data) {
		Vector members = ((ChatGroup) group).members;
		for (int i = 0; i < members.size(); i++) {
			Object friend = members.elementAt(i);
			if (action == 0) {
				FriendsManager.getInstance().sendText(friend, StringUtils.decode(data), FileNames.newName(), null, false);
			} else {
				FriendsManager.getInstance().sendData(friend, data, FileNames.newName(), null);
			}
		}
	}
}
