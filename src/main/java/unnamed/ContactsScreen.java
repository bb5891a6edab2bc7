package unnamed;

/** What the Contacts entry of the Friends list opens (ContactsGroup.showRoomList): the chat rooms to join. */
public final class ContactsScreen {

	private static ContactsScreen instance;

	public static synchronized ContactsScreen getInstance() {
		if (instance == null) {
			instance = new ContactsScreen();
		}
		return instance;
	}

	/** Asks the room server for its rooms; their list shows when it answers (HistoryManager.showRooms). */
	public void activate() {
		Screen.openUrl("mochatroom:ShowRooms");
	}
}
