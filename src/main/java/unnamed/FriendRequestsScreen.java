package unnamed;

import java.util.Vector;

/** The friend requests the user received (FriendEntry, kept in stack): listed to accept or reject. */
public final class FriendRequestsScreen extends ItemListScreen {

	private static FriendRequestsScreen instance;

	private FriendRequestsScreen() {
		super(Localizer.translate("Friend Requests"), -1);
	}

	public static synchronized FriendRequestsScreen getInstance() {
		if (instance == null) {
			instance = new FriendRequestsScreen();
		}
		return instance;
	}

	public void setRequests(Vector entries) {
		stack = entries;
		setUpdating(false);
		clear();
		for (int i = 0; i < entries.size(); i++) {
			FriendEntry entry = (FriendEntry) entries.elementAt(i);
			Contact c = new Contact().setRawValue(entry);
			c.setName(entry.name);
			addEntry(c);
		}
		setUpdating(true);
		FriendsManager.getInstance().setFriendCount(entries.size());
	}

	public void handleItemAction(Item item) {
		((FriendEntry) ((Contact) item).getRawValue()).activate();
	}

	public String getEmptyListMessage() {
		return Localizer.translate("No friend requests");
	}
}
