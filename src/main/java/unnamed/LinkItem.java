package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A link of a server page: a text and a right-hand detail ("$:" texts are drawn as MORANGE's setting values); with a
 * method it is a submit button (a Request whose key is the form's action) that writes its name and value.
 */
public class LinkItem extends Component implements Request {

	public String text;
	public String detail;
	public String method;
	public String name;
	public String value;

	public LinkItem(Screen screen, String text, String url) {
		super(screen, 2);
		this.text = text;
		this.label = text;
		this.url = url;
		this.selectable = url != null;
	}

	public boolean isValid() {
		return method != null;
	}

	public String getMethod() {
		return method;
	}

	/** The text shown for a page text: a "$:" placeholder gives its value ("" when MORANGE does not know it). */
	public static String expand(String text) {
		if (!StringUtils.startsWith(text, "$:")) {
			return StringUtils.nonNull(text);
		}
		String value = MORANGE.instance.expandPlaceholder(text);
		return StringUtils.startsWith(value, "$:") ? "" : StringUtils.nonNull(value);
	}

	public String getLabel() {
		return expand(text);
	}

	public int getItemHeight() {
		return Images.fontHeight + (method != null ? 10 : 6);
	}

	public void paint(Graphics g, int x, int y, int h, int pad, boolean focused) {
		if (focused) {
			g.setColor(0xDDEEFF);
			g.fillRect(x, y, width, h);
		}
		int ty = y + 3 + pad;
		if (method != null) {
			g.setColor(0x2266AA);
			g.drawRoundRect(x + 2, y + 1, width - 5, h - 3, 6, 6);
			ty += 2;
		}
		g.setFont(Images.font);
		g.setColor(url != null || method != null ? 0x2266AA : 0x000000);
		g.drawString(getLabel(), x + (method != null ? 8 : 3), ty, Graphics.TOP | Graphics.LEFT);
		String shown = expand(detail);
		if (shown.length() > 0) {
			g.setColor(0x555555);
			g.drawString(shown, x + width - 4, ty, Graphics.TOP | Graphics.RIGHT);
		}
	}

	public void write(OutputStream out) throws IOException {
		if (!StringUtils.isEmpty(name)) {
			FileNames.writeBytes(out, StringUtils.encode(name));
			FileNames.writeBytes(out, StringUtils.encode(StringUtils.nonNull(value)));
		}
	}
}
