package unnamed;

import java.util.Vector;

/**
 * A list of ListEntry items to choose from: one (selecting it chooses it) or several (selecting marks, OK chooses);
 * the choice goes to the SelectionListener: the entry chosen, or all entries with their marks; then it closes unless keepOpen.
 */
public final class PickerScreen extends ItemListScreen {

	private final SelectionListener source;
	public final boolean multiple;
	private final boolean allowEmpty;
	private final boolean keepOpen;

	public PickerScreen(SelectionListener source, String title, Vector entries, boolean sorted, boolean multiple, int selected,
			boolean allowEmpty, boolean keepOpen) {
		super(title, -1);
		this.source = source;
		this.multiple = multiple;
		this.allowEmpty = allowEmpty || !multiple;
		this.keepOpen = keepOpen;
		this.sortEnabled = sorted;
		this.allowDuplicates = true;
		for (int i = 0; i < entries.size(); i++) {
			ListEntry entry = (ListEntry) entries.elementAt(i);
			entry.owner = this;
			addEntry(entry);
		}
		if (selected >= 0 && selected < entries.size()) {
			selectItem((ListEntry) entries.elementAt(selected));
		}
	}

	public void handleItemAction(Item item) {
		ListEntry entry = (ListEntry) item;
		if (multiple) {
			entry.setMarked(!entry.isMarked());
		} else {
			Vector chosen = new Vector();
			chosen.addElement(entry);
			choose(chosen);
		}
	}

	public String getLeftSoftLabel() {
		return multiple ? "OK" : null;
	}

	public boolean handleLeftSoftKey() {
		if (multiple) {
			Vector all = new Vector();
			boolean any = false;
			synchronized (items) {
				for (int i = 0; i < items.size(); i++) {
					if (items.elementAt(i) instanceof ListEntry) {
						all.addElement(items.elementAt(i));
						any |= ((ListEntry) items.elementAt(i)).isMarked();
					}
				}
			}
			if (!any && !allowEmpty) {
				showMessage(Localizer.translate("Select at least one"), 0);
				return true;
			}
			choose(all);
		}
		return true;
	}

	private void choose(Vector chosen) {
		if (!keepOpen) {
			closeScreen();
		}
		source.onResult(chosen);
	}
}
