package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Fonts and sizes of the display, and the icons: drawn plain shapes where the art is missing. */
public final class Images {

	public static final int FRIENDS_ICON = 1, CHATS_ICON = 2, SHOW_OFFLINE_ICON = 3, contactsIconId = 4, iconLarge = 5,
			iconSmall = 6, away = 7, busy = 8, invisible = 9, defaultContact = 10, PENDING = 11, PLACEHOLDER = 12;

	private static final int[] COLORS = { 0, 0x3388DD, 0x33AA55, 0x33AA55, 0x888888, 0x666666, 0x666666, 0xEEBB22,
			0xDD3333, 0xAAAAAA, 0x2266AA, 0xEEBB22, 0xCCCCCC };

	public static int fontSize = 1;
	public static Font font;
	public static Font smallFont;
	public static Font defaultFont;
	public static int fontHeight;
	public static int fontBaseline;
	public static int textOffset = 1;
	public static int density;
	public static int barHeight;

	public static Image defaultIcon;
	public static Image defaultStatusIcon;
	public static Image linkedIcon;
	public static Image onlineIcon;
	public static Image placeholder;
	public static Image empty;
	public static Image bar;
	public static Image background;

	private static final Image[] cache = new Image[COLORS.length];

	static {
		setFontSize(fontSize);
		defaultIcon = load(defaultContact);
		defaultStatusIcon = load(invisible);
		linkedIcon = load(FRIENDS_ICON);
		onlineIcon = load(CHATS_ICON);
		placeholder = load(PLACEHOLDER);
		empty = Image.createImage(1, 1);
		bar = strip(0x2266AA);
		background = strip(0x333333);
	}

	/** Chooses the font size: 0 small, 1 medium, 2 large. */
	public static void setFontSize(int size) {
		fontSize = size < 0 || size > 2 ? 1 : size;
		int s = fontSize == 0 ? Font.SIZE_SMALL : fontSize == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, s);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		defaultFont = font;
		fontHeight = font.getHeight();
		fontBaseline = font.getBaselinePosition();
		barHeight = fontHeight;
		density = Math.max(BaseView.screenWidth, 1) / 16;
	}

	private static Image strip(int color) {
		Image image = Image.createImage(1, fontHeight + 4);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 1, fontHeight + 4);
		return image;
	}

	/** The icon of an id: a round mark in the id's colour. */
	public static synchronized Image load(int id) {
		if (id <= 0 || id >= COLORS.length) {
			return placeholder;
		}
		if (cache[id] == null) {
			int size = Math.max(12, fontHeight);
			Image image = Image.createImage(size, size);
			Graphics g = image.getGraphics();
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, size, size);
			g.setColor(COLORS[id]);
			g.fillArc(1, 1, size - 2, size - 2, 0, 360);
			cache[id] = image;
		}
		return cache[id];
	}

	public static Image get(int id) {
		return load(id);
	}

	public static Image getImage(int id) {
		return load(id);
	}
}
