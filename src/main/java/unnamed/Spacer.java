package unnamed;

import javax.microedition.lcdui.Graphics;

/** Empty room of a given width in a row of items. */
public class Spacer extends Component {

	private int fixedWidth = 4;

	public Spacer(Screen screen) {
		super(screen, 6);
		this.selectable = false;
	}

	public Spacer setWidth(int width) {
		fixedWidth = width;
		return this;
	}

	public int preferredWidth(int max) {
		return Math.min(max, fixedWidth);
	}

	public int getItemHeight() {
		return 2;
	}

	public void paint(Graphics g, int x, int y, int h, int pad, boolean focused) {
	}
}
