package unnamed;

/** The "Friend Requests (n)" entry on top of the Friends list: listed while requests wait; selecting it opens them. */
public final class FriendsGroup extends Contact {

	public int memberCount;

	public FriendsGroup() {
		setCount(0);
	}

	/** Also makes the entry available while requests wait (FriendsList.hasPendingRequests). */
	public void setCount(int count) {
		memberCount = count;
		setName(Localizer.translate("Friend Requests") + " (" + count + ")");
		setValue((byte) 1, (byte) (count > 0 ? 1 : 0));
	}

	public boolean isListed(boolean checkGroup) {
		return memberCount > 0;
	}

	public void open() {
		FriendRequestsScreen.getInstance().show();
	}

	public javax.microedition.lcdui.Image getStatusIcon() {
		return null;
	}
}
