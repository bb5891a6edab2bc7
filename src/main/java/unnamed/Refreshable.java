package unnamed;

/** The data of a chat item that acts when the item is selected and updates when the friend can be reached again. */
public interface Refreshable {
	void activate();

	void refresh();
}
