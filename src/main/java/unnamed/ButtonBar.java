package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The tab bar at the bottom of the home pages: one Event per tab; left/right keys and taps choose a tab. */
public class ButtonBar extends Component {

	public final Vector buttons = new Vector();
	public byte selected;

	/** tabs: LENGTH count, then per tab BLOCKs label, link, iconUrl, selectedIconUrl, selectedBackgroundUrl. */
	public ButtonBar(Screen screen, byte[] tabs) throws IOException {
		super(screen, 8);
		this.selectable = false;
		ByteArrayInputStream in = new ByteArrayInputStream(tabs == null ? new byte[1] : tabs);
		for (int n = FileNames.readCount(in); n > 0; n--) {
			String[] t = new String[5];
			for (int i = 0; i < 5; i++) {
				byte[] b = FileNames.readBlock(in);
				t[i] = b.length == 0 ? null : StringUtils.decode(b);
			}
			Event event = new Event(t[0], t[1], t[2], t[3], t[4]);
			event.controller.buttonBar = this;
			buttons.addElement(event);
		}
	}

	public HomePage getParent() {
		return HomePage.getInstance();
	}

	/** The bar takes no room among the items: it is drawn at the bottom (paint(Graphics)). */
	public int getItemHeight() {
		return 0;
	}

	public int getHeight() {
		int icon = 0;
		for (int i = 0; i < buttons.size(); i++) {
			Image image = ((Event) buttons.elementAt(i)).images[0];
			if (image != null && image != Images.empty) {
				icon = Math.max(icon, image.getHeight() + 2);
			}
		}
		return icon + Images.fontHeight + 6;
	}

	private int top() {
		return BaseView.screenHeight - Softkeys.getHeight() - getHeight();
	}

	/** Chooses a tab: its screen or page shows. */
	public void select(byte index) {
		if (index < 0 || index >= buttons.size()) {
			return;
		}
		if (selected < buttons.size() && selected != index) {
			((Event) buttons.elementAt(selected)).controller.stopLoading();
		}
		selected = index;
		if (screen instanceof FormPage) {
			((FormPage) screen).controller.buttonBar = this;
		}
		((Event) buttons.elementAt(index)).activate();
	}

	/** Left and right choose the tab beside the chosen one. */
	public boolean dispatchKey(int action) {
		int n = buttons.size();
		if (n == 0 || (action != Canvas.LEFT && action != Canvas.RIGHT)) {
			return false;
		}
		select((byte) ((selected + (action == Canvas.LEFT ? n - 1 : 1)) % n));
		return true;
	}

	/** A touch on the bar: the tab under it is chosen when the touch ends. */
	public boolean handleTouch(int x, int y, boolean press) {
		int top = top();
		if (buttons.isEmpty() || y < top || y >= top + getHeight()) {
			return false;
		}
		if (!press) {
			select((byte) Math.min(buttons.size() - 1, x * buttons.size() / Math.max(1, BaseView.screenWidth)));
		}
		return true;
	}

	public void paint(Graphics g) {
		int n = buttons.size();
		if (n == 0) {
			return;
		}
		int h = getHeight();
		int top = top();
		int w = BaseView.screenWidth / n;
		g.setFont(Images.font);
		for (int i = 0; i < n; i++) {
			Event e = (Event) buttons.elementAt(i);
			int x = i * w;
			boolean on = i == selected;
			g.setColor(on ? 0x2266AA : 0x444444);
			g.fillRect(x, top, i == n - 1 ? BaseView.screenWidth - x : w, h);
			if (on && e.images[2] != null) {
				g.drawImage(e.images[2], x, top, Graphics.TOP | Graphics.LEFT);
			}
			Image icon = on && e.images[1] != null ? e.images[1] : e.images[0];
			if (icon != null && icon != Images.empty) {
				g.drawImage(icon, x + w / 2, top + 2, Graphics.TOP | Graphics.HCENTER);
			}
			g.setColor(0xFFFFFF);
			g.drawString(Localizer.translate(StringUtils.nonNull(e.label)), x + w / 2, top + h - Images.fontHeight - 2,
					Graphics.TOP | Graphics.HCENTER);
		}
	}
}
