package unnamed;

import javax.microedition.lcdui.Graphics;

/** Drawing helpers. */
public final class DrawUtils {

	/** Fills a bar, shading from the first colour to the second from top to bottom. */
	public static void fillBar(Graphics g, int x, int y, int w, int h, int from, int to, boolean vertical) {
		for (int i = 0; i < h; i++) {
			int r = ((from >> 16 & 0xFF) * (h - i) + (to >> 16 & 0xFF) * i) / Math.max(h, 1);
			int gr = ((from >> 8 & 0xFF) * (h - i) + (to >> 8 & 0xFF) * i) / Math.max(h, 1);
			int b = ((from & 0xFF) * (h - i) + (to & 0xFF) * i) / Math.max(h, 1);
			g.setColor(r, gr, b);
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}
}
