package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** An item of a Screen: its place, size, style, data and link, drawn and laid out by the screen. */
public class Component {

	/** Display options of all items (bit 8: bold time stamps), and the writing direction. */
	public static int displayFlags;
	public static boolean rightToLeft;

	public Screen screen;
	public int kind;
	public int x;
	public int y;
	public int width;
	public int height;
	public boolean visible = true;
	public boolean selectable = true;
	public int flags;
	public int layoutFlags;
	public long sortKey;
	public String key;
	public String url;
	public String path;
	public String label;
	public String tag;
	public Object data;
	public Hashtable style;

	public Component(Screen screen, int kind) {
		this.screen = screen;
		this.kind = kind;
	}

	/** Reads the next item of a server page. */
	public static Component parse(FormPage page, InputStream in) throws IOException {
		// One record of a server page: kind byte, then the attributes by tag.
		int kind = in.read();
		byte[][] a = FileNames.readRecord(in);
		String[] s = new String[a.length];
		for (int i = 0; i < a.length; i++) {
			s[i] = a[i] == null ? null : StringUtils.decode(a[i]);
		}
		int flags = FileNames.readInt(a[12]);
		Component c;
		switch (kind) {
		case 1:
			if (!StringUtils.startsWith(s[1], "$:")) {
				c = new InputField(page, s[1], FileNames.readInt(a[5]), a[16] == null ? -1 : FileNames.readInt(a[16]), -1);
				break;
			}
			// a "$:" text is drawn as a setting value, by a LinkItem without a link
		case 2:
			LinkItem link = new LinkItem(page, s[1], s[2]);
			link.detail = s[6];
			c = link;
			break;
		case 3:
			ImageItem image = new ImageItem(page, null);
			image.source = s[7];
			image.dataUrl = s[8];
			image.url = s[2];
			image.name = s[9];
			image.tag = s[10];
			image.selectable = s[2] != null;
			c = image;
			break;
		case 4:
			InputField field = new InputField(page, s[1]);
			field.name = s[9];
			field.value = s[10];
			field.placeholder = s[11];
			field.flags = flags;
			// every kind but hidden (5) takes input: FormPage gives it an editor (ItemFactory.create)
			field.required = (flags & 15) != 5;
			field.visible = field.required;
			c = field;
			break;
		case 5:
		case 6:
			FormGroup group = new FormGroup(page);
			group.title = s[1];
			group.url = s[2];
			group.description = s[6];
			group.source = s[7];
			group.altSource = s[8];
			group.form = kind == 5;
			group.multiple = (flags & 1) != 0;
			group.selectable = s[2] != null;
			c = group;
			break;
		case 7:
			LinkItem submit = new LinkItem(page, s[1], null);
			submit.key = s[2];
			submit.method = s[13] == null ? "POST" : s[13];
			submit.name = s[9];
			submit.value = s[10];
			submit.selectable = true;
			c = submit;
			break;
		case 8:
			c = new ButtonBar(page, a[15]);
			break;
		case 9:
			c = new Marker(page, s[3]);
			break;
		case 10:
			c = new DataItem(page, a[14]);
			break;
		default:
			return null;
		}
		if (c.key == null) {
			c.key = s[3];
		}
		c.path = s[4];
		return c;
	}

	/** Reloads the fonts and texts of all items after a change of language or font size. */
	public static void reload() {
		Images.setFontSize(Images.fontSize);
		BaseView current = BaseView.instance.current;
		if (current != null) {
			current.invalidate();
		}
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getKey() {
		return key;
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return path;
	}

	public String getLabel() {
		return label;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public Component setStyle(String name) {
		return setStyle(name, "1");
	}

	public Component setStyle(String name, String value) {
		if (style == null) {
			style = new Hashtable();
		}
		style.put(name, value);
		invalidate();
		return this;
	}

	public Component setProperty(String name, String value) {
		return setStyle(name, value);
	}

	public Component setProperty(String name, int value) {
		return setStyle(name, String.valueOf(value));
	}

	public String getStyle(String name) {
		return style == null ? null : (String) style.get(name);
	}

	public int getStyle(String name, int def) {
		return StringUtils.toInt(getStyle(name), 10, def);
	}

	public Component setLayout(int flags) {
		layoutFlags = flags;
		return this;
	}

	public Component setFlags(int flags) {
		this.flags |= flags;
		return this;
	}

	public Component setSelectable(boolean selectable) {
		this.selectable = selectable;
		return this;
	}

	public void setFocusable(boolean focusable) {
		this.selectable = focusable;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		invalidate();
	}

	public void setPosition(short x, short y) {
		this.x = x;
		this.y = y;
	}

	public boolean isFocusable() {
		return selectable;
	}

	protected void invalidate() {
		if (screen != null) {
			screen.relayout();
		}
	}

	public int getHeight() {
		return height;
	}

	public int getContentHeight() {
		return height;
	}

	/** The width the item takes in a row of a group, at most max. */
	public int preferredWidth(int max) {
		return max;
	}

	public int getItemHeight() {
		return Images.fontHeight + 4;
	}

	/** Places the item at (x, y) with the given width. */
	public void layout(Font font, short width, int x, short y, int unused, short clientWidth, int[] positions) {
		this.x = x;
		this.y = y;
		this.width = clientWidth;
		this.height = getItemHeight();
	}

	/** Paints the item at (x, y); pad is an extra top margin. */
	public void paint(Graphics g, int x, int y, int h, int pad, boolean focused) {
		if (focused) {
			g.setColor(0xDDEEFF);
			g.fillRect(x, y, width, h);
		}
		String text = label;
		if (!StringUtils.isEmpty(text)) {
			g.setColor(0x000000);
			g.setFont(Images.font);
			g.drawString(text, x + 2, y + 2 + pad, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Runs the item's action. */
	public void activate() {
		if (!StringUtils.isEmpty(url)) {
			Screen.openUrl(url);
		}
	}

	/** Joins the item to a form group of its screen. */
	public void attach() {
	}

	/** Writes the item's name and value into a form submission. */
	public void write(OutputStream out) throws IOException {
	}
}
