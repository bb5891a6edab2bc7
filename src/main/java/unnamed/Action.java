package unnamed;

import javax.microedition.lcdui.Image;

/** A presence status (Buddy.STATUS_*: 0 offline, 1 hidden, 2 online, 3 busy): its name and icons. */
public final class Action {

	private static final Action[] all = { new Action("Offline", Images.PLACEHOLDER), new Action("Hidden", Images.invisible),
			new Action("Online", Images.CHATS_ICON), new Action("Busy", Images.busy) };

	public final String name;
	public final Image icon;
	public final Image smallIcon;

	private Action(String name, int image) {
		this.name = Localizer.translate(name);
		this.icon = Images.get(image);
		this.smallIcon = icon;
	}

	/** The status of a byte; null for an unknown one. */
	public static Action get(byte status) {
		return status >= 0 && status < all.length ? all[status] : null;
	}
}
