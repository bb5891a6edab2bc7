package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image: shown as its thumbnail (from source) and, when opened, as the full image (from dataUrl); on pages it may
 * carry items that follow it, and it is written into a form as its name.
 */
public class ImageItem extends Component {

	public Image thumb;
	public Image image;
	public String source;
	public String dataUrl;
	public String name;
	public Vector children;
	public boolean inline;
	public boolean fillWidth;
	public boolean skipRefs;
	public int maxWidth;
	public int posX;
	public int posY;

	public ImageItem(Screen screen, Image image) {
		this(screen, image, 0);
	}

	public ImageItem(Screen screen, Image image, int kind) {
		super(screen, 3);
		this.thumb = image;
	}

	public Vector getChildren() {
		return children;
	}

	public String getSource() {
		return source;
	}

	public void setImage(Image image) {
		this.thumb = image;
		invalidate();
	}

	public void setAction(String url) {
		this.url = url;
	}

	private Image shown() {
		return thumb != null ? thumb : image;
	}

	public int preferredWidth(int max) {
		Image i = shown();
		if (fillWidth || i == null) {
			return max;
		}
		return Math.min(max, maxWidth > 0 ? Math.min(maxWidth, i.getWidth()) : i.getWidth());
	}

	public int getItemHeight() {
		Image i = shown();
		return i == null ? (inline ? 0 : 4) : i.getHeight() + (inline ? 0 : 4);
	}

	public void paint(Graphics g, int x, int y, int h, int pad, boolean focused) {
		Image i = shown();
		if (focused) {
			g.setColor(0x2266AA);
			g.drawRect(x, y, width - 1, h - 1);
		}
		if (i != null) {
			g.drawImage(i, x + (inline ? 0 : 2), y + (inline ? 0 : 2), Graphics.TOP | Graphics.LEFT);
		}
	}

	public void write(OutputStream out) throws IOException {
		if (!StringUtils.isEmpty(name)) {
			FileNames.writeBytes(out, StringUtils.encode(name));
			FileNames.writeBytes(out, StringUtils.encode(StringUtils.nonNull(tag)));
		}
	}
}
