package unnamed;

import java.util.TimerTask;

import Main.MORANGE;

/**
 * The answer of req:getReqs: how many friend requests wait (the Friends list shows it); a changed set fetches
 * GetFriends again. Asked again every 20 s while logged in.
 */
public final class JkClosure6 implements TextCallback {

	private final FriendsManager manager;

	public JkClosure6(FriendsManager manager) {
		this.manager = manager;
	}

	public void onText(String text) {
		final FriendsManager m = manager;
		if (text != null) {
			JsonNode json = new JsonNode(text);
			FriendsManager.applyFriendsMetaFrom(m, json);
			m.setFriendCount(FriendsManager.getFriendCount(m));
			String hash = JsonNode.asString(json.get("hash"));
			if (m.loaded && !StringUtils.isEqual(hash, JsonNode.asString(m.friendsData.get("hash")))) {
				m.fetchFriends();
			}
		}
		if (MORANGE.isLoggedIn() && FriendsManager.getPollTask(m) == null) {
			MORANGE.instance.timer.schedule(FriendsManager.setPollTask(m, new TimerTask() {
				public void run() {
					FriendsManager.setPollTask(m, null);
					m.fetchRequests();
				}
			}), 20000);
		}
	}
}
