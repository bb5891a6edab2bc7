package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text label in a style (bit 1 bold, 2 italic, 8 small, 16 underlined link colour); on server pages also a
 * form field with a name, a value and the flags of its kind, which ItemFactory turns into its editor.
 */
public class InputField extends Component {

	public String text;
	public String name;
	public String placeholder;
	public String value;
	public int style;
	public int color = -1;
	public int index = -1;
	public boolean required;

	public InputField(Screen screen, String text) {
		this(screen, text, 0, -1, -1);
	}

	public InputField(Screen screen, String text, int style) {
		this(screen, text, style, -1, -1);
	}

	public InputField(Screen screen, String text, int style, int color, int index) {
		super(screen, 1);
		this.text = text;
		this.label = text;
		this.style = style;
		this.color = color;
		this.index = index;
		this.selectable = false;
	}

	public void addStyle(int style) {
		this.style |= style;
	}

	private Font font() {
		int s = ((style & 1) != 0 ? Font.STYLE_BOLD : 0) | ((style & 2) != 0 ? Font.STYLE_ITALIC : 0)
				| ((style & 16) != 0 ? Font.STYLE_UNDERLINED : 0);
		return Font.getFont(Font.FACE_SYSTEM, s, (style & 8) != 0 ? Font.SIZE_SMALL : Images.font.getSize());
	}

	public int preferredWidth(int max) {
		return Math.min(max, font().stringWidth(StringUtils.nonNull(text)) + 1);
	}

	/** The text's lines: wrapped to the item's width once it is laid out. */
	private java.util.Vector lines() {
		return BaseView.wrap(StringUtils.nonNull(text), font(), width > 0 ? width : Integer.MAX_VALUE);
	}

	public int getItemHeight() {
		return font().getHeight() * lines().size() + 2;
	}

	/** Fields on a page join their form when they are read. */
	public void attach() {
		selectable = true;
	}

	public String getKey() {
		return StringUtils.orDefault(key, name);
	}

	public void paint(Graphics g, int x, int y, int h, int pad, boolean focused) {
		if (focused) {
			g.setColor(0xDDEEFF);
			g.fillRect(x, y, width, h);
		}
		g.setFont(font());
		g.setColor(color >= 0 ? color : (style & 16) != 0 ? 0x2266AA : 0x000000);
		java.util.Vector lines = lines();
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), x + (Component.rightToLeft ? width : 0), y + 1 + pad + i * g.getFont().getHeight(),
					Graphics.TOP | (Component.rightToLeft ? Graphics.RIGHT : Graphics.LEFT));
		}
	}

	/** Writes name and value into a form submission. */
	public void write(OutputStream out) throws IOException {
		if (!StringUtils.isEmpty(name)) {
			FileNames.writeBytes(out, StringUtils.encode(name));
			FileNames.writeBytes(out, StringUtils.encode(StringUtils.nonNull(value)));
		}
	}
}
