package unnamed;

/** The screen of the Contacts entry of the Friends list (ContactsGroup.showRoomList). */
public final class ContactsScreen extends ItemListScreen {

	private static ContactsScreen instance;

	private ContactsScreen() {
		super(Localizer.translate("Contacts"), -1);
	}

	public static synchronized ContactsScreen getInstance() {
		if (instance == null) {
			instance = new ContactsScreen();
		}
		return instance;
	}
}
