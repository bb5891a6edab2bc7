package unnamed;

/** An entry of a list screen. */
public class Item extends ChildItem {

	public Item(Screen screen) {
		super(screen, 2);
	}

	/** Opens or closes the entry: a group shows or hides its members. */
	public void open() {
		if (this instanceof ListItem && ((ListItem) this).children != null) {
			FormGroup group = ((ListItem) this).children;
			group.setProperty("isOpen", group.getStyle("isOpen", 1) == 0 ? 1 : 0);
		}
		if (screen != null) {
			screen.refresh();
		}
	}

	public void activate() {
		if (screen instanceof ItemListScreen) {
			((ItemListScreen) screen).onItemSelected((ListItem) this);
		} else {
			open();
		}
	}
}
