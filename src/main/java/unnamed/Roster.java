package unnamed;

import Main.MORANGE;

/**
 * Keeps presence true to the session: after a login it restores the user's chosen presence (AccountsScreen.saveState kept
 * it), and without a session every friend shows offline until the server tells again.
 */
public final class Roster implements LoginListener {

	private static Roster instance;

	public static synchronized Roster getInstance() {
		if (instance == null) {
			instance = new Roster();
		}
		return instance;
	}

	/** The Settings key of the user's chosen presence. */
	static String key() {
		return "ST_" + MORANGE.instance.userName;
	}

	public void activate() {
		String saved = Settings.get(key());
		if (saved != null && Owner.mainAccount != null) {
			Owner.mainAccount.setStatus(new Byte((byte) StringUtils.toInt(saved, 10, 2)));
		}
	}

	public void deactivate() {
		JsonNode ids = FriendsManager.getInstance().getFriendIds();
		for (int i = 0; i < ids.size(); i++) {
			FriendsManager.getInstance().getFriendById(JsonNode.asInt(ids.getRow(i))).activate();
		}
	}

	/** Nothing to load: friends loaded from the cache show offline already (ChatRoom.activate). */
	public void refresh() {
	}

	/** The key follows MORANGE.userName. */
	public void setUser(String user) {
	}
}
