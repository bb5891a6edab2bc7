package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.TimerTask;
import java.util.Vector;

import Main.MORANGE;

/**
 * The answer of momatrix:JASONAPI/GetFriends: the request texts and the friend requests received (to GroupScreen,
 * cached in "CF_"/"CFD_" + user); a failed request is tried again up to 3 times, 30 s apart.
 */
public final class JkClosure3 implements TextCallback {

	private final FriendsManager manager;

	public JkClosure3(FriendsManager manager) {
		this.manager = manager;
	}

	public void onText(String text) {
		final FriendsManager m = manager;
		if (text == null) {
			if (FriendsManager.getRetryCount(m) < 3 && FriendsManager.getRefreshTask(m) == null) {
				FriendsManager.setRetryCount(m, FriendsManager.getRetryCount(m) + 1);
				MORANGE.instance.timer.schedule(FriendsManager.setRefreshTask(m, new TimerTask() {
					public void run() {
						FriendsManager.setRefreshTask(m, null);
						m.fetchFriends();
					}
				}), 30000);
			}
			return;
		}
		FriendsManager.setRetryCount(m, 0);
		JsonNode json = new JsonNode(text);
		m.friendsData = json;
		m.loaded = true;
		FriendsManager.applyTemplatesFrom(m, json);
		FriendsManager.saveKeyedFrom(m, json);
		Vector entries = FriendsManager.parseFriendsFrom(m, json);
		GroupScreen.getInstance().replaceGroups(entries);
		try {
			String key = FriendsManager.getCacheKey(m);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Codec.writeInt(out, entries.size());
			for (int i = 0; i < entries.size(); i++) {
				((FriendEntry) entries.elementAt(i)).writeTo(out);
			}
			Codec.save("CF_" + key, StringUtils.encode(text));
			Codec.save("CFD_" + key, Codec.toByteArray(out));
		} catch (Exception e) {
			MORANGE.log("J3.S: " + e);
		}
		FriendsList.getInstance().updateDisplayable();
	}
}
