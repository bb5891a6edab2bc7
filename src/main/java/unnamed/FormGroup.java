package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A group of items: a title with an icon and a description, or a row of child items that flow like a
 * paragraph (a chat message); on server pages also a form whose fields are its children.
 */
public class FormGroup extends ChildItem {

	public Vector children = new Vector();
	public String title;
	public String description;
	public Image icon;
	public Image image;
	public Image backgroundImage;
	public String source;
	public String altSource;
	public String actionUrl;
	public int alignment;
	public int color = -1;
	public int spacing;
	public int posX;
	public int posY;
	public boolean skipRefs;
	public boolean form;
	public boolean multiple;

	public FormGroup(Screen screen) {
		super(screen, 7);
	}

	public FormGroup(Screen screen, String title, Image icon, String description, String url, int kind, Object data, String key) {
		super(screen, kind);
		this.title = title;
		this.icon = icon;
		this.description = description;
		this.url = url;
		this.data = data;
		this.key = key;
	}

	public void addFlag(int flag) {
		flags |= flag;
	}

	public void add(Component child) {
		children.addElement(child);
		invalidate();
	}

	public void setItems(Vector items) {
		children = items;
		invalidate();
	}

	/** Makes the vector the list of this form's fields. */
	public void collectInto(Vector fields) {
		children = fields;
	}

	public boolean isForm() {
		return form;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public boolean isGroup() {
		return !children.isEmpty();
	}

	public void prepare() {
		invalidate();
	}

	public void setTitle(String title) {
		this.title = title;
		invalidate();
	}

	public void setText(String text) {
		setTitle(text);
	}

	public void setDescription(String description) {
		this.description = description;
		invalidate();
	}

	public void setIcon(Image icon) {
		this.icon = icon;
		invalidate();
	}

	public void setImage(Image image) {
		this.icon = image;
		invalidate();
	}

	public void setBackground(Image image) {
		this.backgroundImage = image;
	}

	public void setAction(String url) {
		this.url = url;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public String getSource() {
		return source;
	}

	public String getAltSource() {
		return altSource;
	}

	public Image getSourceImage() {
		return icon;
	}

	public Image getActionImage() {
		return image;
	}

	public Image getImage() {
		return backgroundImage;
	}

	public int getWidth() {
		return width;
	}

	public String getLabel() {
		return title;
	}

	private int iconWidth() {
		return icon == null ? 0 : icon.getWidth() + 2;
	}

	/** Lays out the title and description, then the children as a flowing row under them. */
	public void layout(javax.microedition.lcdui.Font font, short w, int x, short y, int unused, short clientWidth, int[] positions) {
		this.x = x;
		this.y = y;
		this.width = clientWidth;
		int left = getStyle("xMargin", 2) + iconWidth();
		int h = 0;
		if (!StringUtils.isEmpty(title)) {
			h += Images.fontHeight + 2;
		}
		if (!StringUtils.isEmpty(description)) {
			h += Images.fontHeight + 2;
		}
		int cx = left;
		int lineHeight = 0;
		synchronized (children) {
			for (int i = 0; i < children.size(); i++) {
				Component c = (Component) children.elementAt(i);
				c.screen = screen;
				int cw = c.preferredWidth(clientWidth - left);
				if (cx + cw > clientWidth && cx > left) {
					h += lineHeight;
					cx = left;
					lineHeight = 0;
				}
				c.layout(font, (short) cw, cx, (short) h, 0, (short) cw, null);
				cx += cw + spacing + 2;
				lineHeight = Math.max(lineHeight, c.height);
			}
		}
		h += lineHeight;
		this.height = Math.max(h + 4, icon == null ? 0 : icon.getHeight() + 4);
	}

	public void paint(Graphics g, int x, int y, int h, int pad, boolean focused) {
		g.setColor(focused ? 0xDDEEFF : color >= 0 ? color : screen == null ? 0xFFFFFF : screen.getBackgroundColor());
		g.fillRect(x, y, width, h);
		if (icon != null) {
			g.drawImage(icon, x + getStyle("xMargin", 2), y + 2, Graphics.TOP | Graphics.LEFT);
		}
		int left = x + getStyle("xMargin", 2) + iconWidth();
		int ty = y + 2;
		g.setFont(Images.font);
		if (!StringUtils.isEmpty(title)) {
			g.setColor((flags & 256) != 0 ? 0x888888 : 0x2266AA);
			int anchor = alignment == 2 || (flags & 256) != 0 ? Graphics.HCENTER : Graphics.LEFT;
			g.drawString(Localizer.translate(title), anchor == Graphics.LEFT ? left : x + width / 2, ty, Graphics.TOP | anchor);
			ty += Images.fontHeight + 2;
		}
		if (!StringUtils.isEmpty(description)) {
			g.setColor(0x555555);
			g.drawString(description, left, ty, Graphics.TOP | Graphics.LEFT);
		}
		synchronized (children) {
			for (int i = 0; i < children.size(); i++) {
				Component c = (Component) children.elementAt(i);
				c.paint(g, x + c.x, y + c.y + 2, c.height, 0, false);
			}
		}
	}
}
