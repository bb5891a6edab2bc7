package unnamed;

import java.util.TimerTask;

import Main.MORANGE;

/**
 * The answer of req:getReqs: how many friend requests wait (the Friends list shows it); a changed set fetches
 * GetFriends again. Asked again every 20 s while logged in.
 */
public final class FetchRequestsCallback implements TextCallback {

	private final FriendsManager manager;

	public FetchRequestsCallback(FriendsManager manager) {
		this.manager = manager;
	}

	public void onText(String text) {
		if (text != null) {
			JsonNode json = new JsonNode(text);
			FriendsManager.applyFriendsMetaFrom(manager, json);
			manager.setFriendCount(FriendsManager.getFriendCount(manager));
			String hash = JsonNode.asString(json.get("hash"));
			if (manager.loaded && !StringUtils.isEqual(hash, JsonNode.asString(manager.friendsData.get("hash")))) {
				manager.fetchFriends();
			}
		}
		if (MORANGE.isLoggedIn() && FriendsManager.getPollTask(manager) == null) {
			MORANGE.instance.timer.schedule(FriendsManager.setPollTask(manager, new TimerTask() {
				public void run() {
					FriendsManager.setPollTask(manager, null);
					manager.fetchRequests();
				}
			}), 20000);
		}
	}
}
