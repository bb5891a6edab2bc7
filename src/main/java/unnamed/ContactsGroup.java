package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Fixed "Contacts" group entry.
 * */
public final class ContactsGroup extends Contact {

	/**
	 * Creates the group with its name and display attributes.
	 */
	public ContactsGroup() {
		this.setName(Localizer.translate("Contacts"));
		super.setAttribute("bgGradientStart", "CCCCCC");
		super.setAttribute("bgGradientEnd", "CCCCCC");
		// The contacts icon is loaded only for its width.
		super.setAttribute("imageWidth", Images.load(Images.contactsIconId).getWidth());
		super.setCategory("U");
	}

	/**
	 * Get the group's display icon.
	 */
	public final Image getDisplayIcon() {
		return Images.defaultIcon;
	}

	public final byte getKind() {
		return 1;
	}

	public final String getField(final int n) {
		return "";
	}

	/**
	 * getIcon is always null, while getDisplayIcon gives the default icon.
	 */
	public final Image getIcon() {
		return null;
	}
	
	public final boolean isGroup() {
		return true;
	}
	
	/** Selecting the entry opens its list. */
	public final void open() {
		showRoomList();
	}

	/**
	 * Opens the contacts screen.
	 */
	public final void showRoomList() {
		ContactsScreen.getInstance().activate();
	}
}
