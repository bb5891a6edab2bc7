package unnamed;

import javax.microedition.lcdui.Image;

/** A presence status (Buddy.STATUS_*: 0 offline, 1 hidden, 2 online, 3 busy): its name and icons. */
public final class PresenceStatus {

	private static final PresenceStatus[] all = { new PresenceStatus("Offline", Images.PLACEHOLDER), new PresenceStatus("Hidden", Images.invisible),
			new PresenceStatus("Online", Images.CHATS_ICON), new PresenceStatus("Busy", Images.busy) };

	public final String name;
	public final Image icon;
	public final Image smallIcon;

	private PresenceStatus(String name, int image) {
		this.name = Localizer.translate(name);
		this.icon = Images.get(image);
		this.smallIcon = icon;
	}

	/** The status of a byte; null for an unknown one. */
	public static PresenceStatus get(byte status) {
		return status >= 0 && status < all.length ? all[status] : null;
	}
}
