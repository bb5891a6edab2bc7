package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.TimerTask;
import java.util.Vector;

import Main.MORANGE;

/**
 * The answer of momatrix:JASONAPI/GetFriends: the request texts and the friend requests received (to FriendRequestsScreen,
 * cached in "CF_"/"CFD_" + user); a failed request is tried again up to 3 times, 30 s apart.
 */
public final class FetchFriendsCallback implements TextCallback {

	private final FriendsManager manager;

	public FetchFriendsCallback(FriendsManager manager) {
		this.manager = manager;
	}

	public void onText(String text) {
		if (text == null) {
			if (FriendsManager.getRetryCount(manager) < 3 && FriendsManager.getRefreshTask(manager) == null) {
				FriendsManager.setRetryCount(manager, FriendsManager.getRetryCount(manager) + 1);
				MORANGE.instance.timer.schedule(FriendsManager.setRefreshTask(manager, new TimerTask() {
					public void run() {
						FriendsManager.setRefreshTask(manager, null);
						manager.fetchFriends();
					}
				}), 30000);
			}
			return;
		}
		FriendsManager.setRetryCount(manager, 0);
		JsonNode json = new JsonNode(text);
		manager.friendsData = json;
		manager.loaded = true;
		FriendsManager.applyTemplatesFrom(manager, json);
		FriendsManager.saveKeyedFrom(manager, json);
		Vector entries = FriendsManager.parseFriendsFrom(manager, json);
		FriendRequestsScreen.getInstance().setRequests(entries);
		try {
			String key = FriendsManager.getCacheKey(manager);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			RecordStorage.writeInt(out, entries.size());
			for (int i = 0; i < entries.size(); i++) {
				((FriendEntry) entries.elementAt(i)).writeTo(out);
			}
			RecordStorage.save("CF_" + key, StringUtils.encode(text));
			RecordStorage.save("CFD_" + key, RecordStorage.toByteArray(out));
		} catch (Exception e) {
			MORANGE.log("J3.S: " + e);
		}
		FriendsList.getInstance().updateDisplayable();
	}
}
