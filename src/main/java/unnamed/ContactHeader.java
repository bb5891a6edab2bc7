package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The head of a chat: the friend's picture, name and status. */
public final class ContactHeader extends Component {

	private final Contact contact;

	public ContactHeader(Screen screen, Contact contact) {
		super(screen, 8);
		this.contact = contact;
	}

	public int getItemHeight() {
		return Math.max(Images.fontHeight * 2, Buddy.getIconSize()) + 6;
	}

	public void paint(Graphics g, int x, int y, int h, int pad, boolean focused) {
		g.setColor(focused ? 0xDDEEFF : 0xEEF3FA);
		g.fillRect(x, y, width, h);
		int tx = x + 3;
		Image icon = contact.getDisplayIcon();
		if (icon != null) {
			g.drawImage(icon, tx, y + 3, Graphics.TOP | Graphics.LEFT);
			tx += icon.getWidth() + 4;
		}
		g.setColor(0x000000);
		g.setFont(Images.font);
		g.drawString(StringUtils.nonNull(contact.getName()), tx, y + 3, Graphics.TOP | Graphics.LEFT);
		Image presence = contact.getPresenceIcon();
		String status = contact.isAvailable() ? Localizer.translate("Online") : Localizer.translate("Offline");
		g.setColor(0x777777);
		g.setFont(Images.smallFont);
		if (presence != null) {
			g.drawImage(presence, tx, y + 3 + Images.fontHeight, Graphics.TOP | Graphics.LEFT);
			tx += presence.getWidth() + 2;
		}
		g.drawString(status, tx, y + 3 + Images.fontHeight, Graphics.TOP | Graphics.LEFT);
	}
}
