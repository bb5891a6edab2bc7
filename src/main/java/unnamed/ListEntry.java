package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An entry of a PickerScreen: a name, a second line, a right-hand text, an icon and a mark. */
public class ListEntry extends ListItem {

	public String name;
	public String detail;
	public String right;
	public Image icon;
	private boolean marked;

	public ListEntry(ItemListScreen owner, String name, String detail, String right, int kind, int status, Image icon) {
		super(owner);
		this.name = name;
		this.detail = detail;
		this.right = right;
		this.icon = icon;
		setValue((byte) 0, (byte) kind);
		setValue((byte) 1, (byte) status);
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
		notifyChanged();
	}

	public String getDisplayName() {
		return StringUtils.nonNull(name);
	}

	public String getDetail(int index) {
		return index == 0 ? getDisplayName() : StringUtils.nonNull(detail);
	}

	public Image getIcon() {
		return icon;
	}

	public void paint(Graphics g, int x, int y, int h, int pad, boolean focused) {
		int box = Images.fontHeight - 4;
		boolean multi = owner instanceof PickerScreen && ((PickerScreen) owner).multiple;
		super.paint(g, x, y, h, pad, focused);
		g.setFont(Images.smallFont);
		g.setColor(0x555555);
		g.drawString(StringUtils.nonNull(right), x + width - (multi ? box + 8 : 4), y + 2, Graphics.TOP | Graphics.RIGHT);
		if (multi) {
			int bx = x + width - box - 4;
			int by = y + (h - box) / 2;
			g.setColor(0x2266AA);
			g.drawRect(bx, by, box, box);
			if (marked) {
				g.fillRect(bx + 2, by + 2, box - 3, box - 3);
			}
		}
	}
}
