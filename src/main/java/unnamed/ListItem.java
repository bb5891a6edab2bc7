package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An entry of a list screen with a record of typed values (bytes, strings, ints, flags and objects by index),
 * drawn as an icon, a name and a status line.
 */
public class ListItem extends Item implements Sortable {

	private static final int BYTE = 1 << 8, STRING = 2 << 8, INT = 3 << 8, OBJECT = 4 << 8, BOOL = 5 << 8, FLAG = 6 << 8;

	public Attributes data = new Attributes();
	public ItemListScreen owner;
	/** The members of this entry when it heads a group. */
	public FormGroup children;
	public ListItem group;
	public Object sortValue;
	public String category;

	public ListItem(ItemListScreen owner) {
		super(owner);
		this.owner = owner;
	}

	///**** the record ****///

	private Object slot(int type, byte index) {
		return data.get(type | (index & 0xFF));
	}

	public byte getByte(byte index) {
		Object v = slot(BYTE, index);
		return v == null ? 0 : ((Byte) v).byteValue();
	}

	public String getString(byte index) {
		return (String) slot(STRING, index);
	}

	public String getValue(byte index) {
		return getString(index);
	}

	public String getId(byte index) {
		return getString(index);
	}

	public String getAccountId(byte index) {
		return getString(index);
	}

	public byte getType(byte index) {
		return getByte(index);
	}

	public int getInt(byte index) {
		Object v = slot(INT, index);
		return v == null ? 0 : ((Integer) v).intValue();
	}

	public Object getObject(byte index) {
		return slot(OBJECT, index);
	}

	public boolean getBoolean(byte index) {
		Object v = slot(BOOL, index);
		return v != null && ((Boolean) v).booleanValue();
	}

	/** Stores a value in the slot of its type. */
	public void setValue(byte index, Object value) {
		int type = value instanceof String ? STRING : value instanceof Byte ? BYTE : value instanceof Integer ? INT
				: value instanceof Boolean ? BOOL : OBJECT;
		data.set(type | (index & 0xFF), value);
		notifyChanged();
	}

	public void setValue(byte index, String value) {
		data.set(STRING | (index & 0xFF), value);
		notifyChanged();
	}

	public void setValue(byte index, byte value) {
		setValue(index, new Byte(value));
	}

	public void setValue(byte index, boolean value) {
		setValue(index, new Boolean(value));
	}

	public void setValue(byte index, int value) {
		setValue(index, new Integer(value));
	}

	public void setValue(byte index, Image value) {
		data.set(OBJECT | (index & 0xFF), value);
		notifyChanged();
	}

	public void setByte(byte index, byte value) {
		setValue(index, value);
	}

	public void setFlag(byte index, boolean on) {
		data.set(FLAG | (index & 0xFF), on ? Boolean.TRUE : null);
		notifyChanged();
	}

	public void setRequestFlag(byte index, boolean on) {
		setFlag(index, on);
	}

	public boolean checkFlag(byte index) {
		return slot(FLAG, index) != null;
	}

	/** Takes the values of another entry of the same friend. */
	public void updateFrom(ListItem other) {
		if (other != null && other != this) {
			for (java.util.Enumeration e = other.data.table.keys(); e.hasMoreElements();) {
				Integer k = (Integer) e.nextElement();
				data.table.put(k, other.data.table.get(k));
			}
			notifyChanged();
		}
	}

	/** Writes the entry's kind, id and presence status. */
	public void writeCompact(OutputStream out) throws IOException {
		out.write(getByte((byte) 0));
		FileNames.writeBlock(out, StringUtils.encode(getString((byte) 0)));
		out.write(getByte((byte) 1));
	}

	public void setName(String name) {
		setValue((byte) 1, name);
	}

	public void setAttribute(String name, String value) {
		setStyle(name, value);
	}

	public void setAttribute(String name, int value) {
		setStyle(name, String.valueOf(value));
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setSortKey(Object key) {
		sortValue = key;
	}

	/** Puts the entry under a group entry. */
	public void setGroup(ListItem group) {
		this.group = group;
		if (group.children != null) {
			parent = group.children;
		}
	}

	public void setAuthorized(boolean on, boolean notifyGroup) {
		if (notifyGroup && owner != null) {
			owner.refreshList();
		}
	}

	public void notifyChanged() {
		if (owner != null) {
			owner.requestRepaint();
		}
	}

	///**** display ****///

	public String getField(int index) {
		return index == 0 ? StringUtils.orDefault(getString((byte) 1), getString((byte) 0)) : "";
	}

	public String getDetail(int index) {
		return getField(index);
	}

	public String getDisplayName() {
		if (this instanceof Buddy && ((Buddy) this).profile != null) {
			return ((Buddy) this).profile.getDisplayName();
		}
		return StringUtils.orDefault(getDetail(0), StringUtils.orDefault(getString((byte) 1), getString((byte) 0)));
	}

	public Image getIcon() {
		return null;
	}

	public Image getDisplayIcon() {
		return getIcon();
	}

	public Image getStatusIcon() {
		return null;
	}

	public Image getAvatar() {
		return getIcon();
	}

	public boolean isSameAs(ListItem other) {
		return other == this;
	}

	/** Whether the entry shows: its group is open. */
	public boolean isListed(boolean checkGroup) {
		return !checkGroup || !(parent instanceof FormGroup) || parent.getStyle("isOpen", 1) != 0;
	}

	public boolean isVisibleIn(GroupFilter filter) {
		return matchesFilter(filter);
	}

	public boolean matchesFilter(GroupFilter filter) {
		return GroupFilter.isUnfiltered(filter) || filter.value == null || filter.value.equals(category);
	}

	public int compareTo(Sortable other) {
		ListItem o = (ListItem) other;
		if (sortValue != null && o.sortValue != null) {
			return sortValue.toString().compareTo(o.sortValue.toString());
		}
		return StringUtils.compare(getDisplayName(), o.getDisplayName());
	}

	public int getItemHeight() {
		return Math.max(Images.fontHeight * 2, Buddy.getIconSize()) + 4;
	}

	public void paint(Graphics g, int x, int y, int h, int pad, boolean focused) {
		g.setColor(focused ? 0xDDEEFF : getStyle("bgGradientStart") != null ? 0xCCCCCC : 0xFFFFFF);
		g.fillRect(x, y, width, h);
		int tx = x + 2;
		Image icon = getDisplayIcon();
		if (icon != null) {
			g.drawImage(icon, tx, y + (h - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			tx += Math.max(icon.getWidth(), Buddy.getIconSize()) + 3;
		}
		g.setColor(0x000000);
		g.setFont(Images.font);
		g.drawString(StringUtils.nonNull(getDisplayName()), tx, y + 2, Graphics.TOP | Graphics.LEFT);
		String detail = getDetail(1);
		if (!StringUtils.isEmpty(detail)) {
			g.setColor(0x777777);
			g.setFont(Images.smallFont);
			g.drawString(detail, tx, y + 2 + Images.fontHeight, Graphics.TOP | Graphics.LEFT);
		}
		Image status = getStatusIcon();
		if (status != null) {
			g.drawImage(status, x + width - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
		}
		g.setColor(0xEEEEEE);
		g.drawLine(x, y + h - 1, x + width, y + h - 1);
	}
}
