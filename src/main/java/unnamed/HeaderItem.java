package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** A group of friends named by the server, heading its members in the Friends list. */
public final class HeaderItem extends Contact {

	public HeaderItem(String name) {
		setName(name);
		setCategory("G");
		setAttribute("bgGradientStart", "CCCCCC");
		parent = Owner.friendsItem.children;
	}

	/** Listed while one of its friends is. */
	public boolean isListed(boolean checkGroup) {
		Vector items = FriendsList.getInstance().items;
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Contact c = (Contact) items.elementAt(i);
				if (!(c instanceof HeaderItem) && getName().equals(c.getGroupName()) && c.isVisibleIn(null)) {
					return true;
				}
			}
		}
		return false;
	}

	public Image getStatusIcon() {
		return null;
	}

	public boolean isGroup() {
		return true;
	}
}
