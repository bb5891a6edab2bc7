package unnamed;

/** A group of friends named by the server, heading its members in the Friends list. */
public final class HeaderItem extends Contact {

	public HeaderItem(String name) {
		setName(name);
		setCategory("G");
	}

	public boolean isGroup() {
		return true;
	}
}
