package unnamed;

import javax.microedition.lcdui.Graphics;

/** A panel of a card: the top (kind 1) or the bottom (kind 2) edge of a box drawn around the items between. */
public class CardEdge extends Component {

	public String text;
	public int color;
	public int marginTop = 2;
	public boolean rounded;

	public CardEdge(Screen screen, String text, int color, boolean rounded, byte kind) {
		super(screen, kind);
		this.text = text;
		this.color = color;
		this.rounded = rounded;
	}

	public CardEdge setSelectable(boolean selectable) {
		super.setSelectable(selectable);
		return this;
	}

	public int getItemHeight() {
		return marginTop + (StringUtils.isEmpty(text) ? 4 : Images.fontHeight + 4);
	}

	public void paint(Graphics g, int x, int y, int h, int pad, boolean focused) {
		g.setColor(focused ? 0x2266AA : 0xCCCCCC);
		int ly = kind == 1 ? y + h - 1 : y + marginTop;
		g.drawLine(x + 2, ly, x + width - 3, ly);
		if (!StringUtils.isEmpty(text)) {
			g.setColor(color < 0 ? 0 : color);
			g.setFont(Images.font);
			g.drawString(text, x + 4, y + marginTop + 2, Graphics.TOP | Graphics.LEFT);
		}
	}
}
