package unnamed;

import javax.microedition.lcdui.Graphics;

/** An empty band of a given height with a thin line. */
public class SeparatorItem extends Component {

	private final int size;

	public SeparatorItem(Screen screen, int size) {
		super(screen, 5);
		this.size = size;
		this.selectable = false;
	}

	public int getItemHeight() {
		return size * 2;
	}

	public void paint(Graphics g, int x, int y, int h, int pad, boolean focused) {
		g.setColor(0xDDDDDD);
		g.drawLine(x, y + h / 2, x + width, y + h / 2);
	}
}
