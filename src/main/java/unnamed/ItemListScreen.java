package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen listing entries (ListItem): sorted, filtered and grouped under the header entries added with addItem.
 */
public class ItemListScreen extends Screen implements View {

	public Command backAction = backCommand;
	public Command newAction;
	public Command openAction;
	public BrowserController controller = BrowserController.getDefault();
	public GroupFilter filter;
	public Object selectionContext;
	public ChildItem lastFocused;
	public Vector menuItems;
	public boolean allowDuplicates;
	public boolean sortEnabled;
	public int flags;

	/** Header entries shown above the list. */
	private final Vector headers = new Vector();

	public ItemListScreen(String title, int mode) {
		super(title, null, false);
	}

	/** Makes this screen the one shown for a link key. */
	public void registerLink(String key) {
		setPageKey(key);
		Event.setScreen(key, this);
	}

	public void addCommands(Vector menu) {
		if (menuItems != null) {
			for (int i = 0; i < menuItems.size(); i++) {
				addCommand(menu, (Command) menuItems.elementAt(i));
			}
		}
	}

	/** Adds a header entry. */
	public Component addItem(Component item) {
		if (!(item instanceof ListItem)) {
			return super.addItem(item);
		}
		synchronized (items) {
			if (!headers.contains(item)) {
				headers.addElement(item);
			}
		}
		refreshList();
		return item;
	}

	public void addEntry(Item item) {
		synchronized (items) {
			if (allowDuplicates || resolve(item) == null) {
				item.screen = this;
				items.addElement(item);
			}
		}
		refreshList();
	}

	public void removeFromList(ChildItem item) {
		synchronized (items) {
			items.removeElement(item);
		}
		refreshList();
	}

	/** Finds the listed entry that stands for the same thing as the given one. */
	public Item resolve(Item item) {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Object o = items.elementAt(i);
				if (o == item || (o instanceof ListItem && item instanceof ListItem && ((ListItem) o).isSameAs((ListItem) item))) {
					return (Item) o;
				}
			}
		}
		return null;
	}

	public void clear() {
		synchronized (items) {
			items.removeAllElements();
		}
		refreshList();
	}

	public ChildItem getFocusedItem() {
		Component c = getCurrent();
		return c instanceof ChildItem ? (ChildItem) c : null;
	}

	public Object getSelectedItem() {
		return getFocusedItem();
	}

	public void selectItem(ChildItem item) {
		if (item != null) {
			setFocus(item);
		}
	}

	public void refreshList() {
		relayout();
	}

	public String getEmptyListMessage() {
		return Localizer.translate("Empty");
	}

	public void onItemSelected(Component item) {
		if (item instanceof ListItem) {
			onItemSelected((ListItem) item);
		} else {
			super.onItemSelected(item);
		}
	}

	public void onItemSelected(ListItem item) {
		handleItemAction(item);
	}

	public void handleItemAction(Item item) {
		item.open();
	}

	/** Sorts the entries and hides those that the filter or a closed group leave out. */
	public void layoutItems() {
		synchronized (items) {
			for (int i = 1; sortEnabled && i < items.size(); i++) {
				Object o = items.elementAt(i);
				int j = i;
				while (j > 0 && o instanceof Sortable && items.elementAt(j - 1) instanceof Sortable
						&& ((Sortable) items.elementAt(j - 1)).compareTo((Sortable) o) > 0) {
					j--;
				}
				if (j != i) {
					items.removeElementAt(i);
					items.insertElementAt(o, j);
				}
			}
			for (int i = 0; i < items.size(); i++) {
				Object o = items.elementAt(i);
				if (o instanceof ListItem) {
					ListItem item = (ListItem) o;
					item.visible = item.isVisibleIn(filter) && item.isListed(true);
				}
			}
			for (int i = 0; i < headers.size(); i++) {
				((Component) headers.elementAt(i)).x = -32768;
			}
		}
		super.layoutItems();
	}

	public int getButtonBarHeight() {
		return controller.buttonBar == null ? 0 : controller.buttonBar.getHeight();
	}

	public void paintButtonBar(Graphics g) {
		if (controller.buttonBar != null) {
			controller.buttonBar.paint(g);
		}
	}

	public boolean handleKey(int keyCode) {
		ButtonBar bar = controller.buttonBar;
		int action = keyToAction(keyCode);
		if (bar != null && (action == javax.microedition.lcdui.Canvas.LEFT || action == javax.microedition.lcdui.Canvas.RIGHT)) {
			return bar.dispatchKey(action);
		}
		return super.handleKey(keyCode);
	}

	public void handleRelease(int x, int y) {
		if (controller.buttonBar == null || !controller.buttonBar.handleTouch(x, y, false)) {
			super.handleRelease(x, y);
		}
	}

	/** A header goes above the first shown entry of its group (an entry whose parent is the header's children). */
	protected int placeBefore(Component item, int y) {
		for (int i = 0; i < headers.size(); i++) {
			ListItem h = (ListItem) headers.elementAt(i);
			if (h.x == -32768 && h.children != null && item instanceof ChildItem && ((ChildItem) item).parent == h.children) {
				h.layout(Images.font, (short) getContentWidth(), 0, (short) y, 0, (short) getContentWidth(), null);
				return h.height;
			}
		}
		return 0;
	}

	public void paintPage(Graphics g) {
		super.paintPage(g);
		for (int i = 0; i < headers.size(); i++) {
			Component h = (Component) headers.elementAt(i);
			int y = h.y - scrollOffset + titleHeight();
			if (h.x != -32768 && y + h.height > titleHeight()) {
				h.paint(g, h.x, y, h.height, 0, false);
			}
		}
		if (items.isEmpty()) {
			g.setColor(0x999999);
			g.setFont(Images.font);
			g.drawString(getEmptyListMessage(), screenWidth / 2, titleHeight() + Images.fontHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
