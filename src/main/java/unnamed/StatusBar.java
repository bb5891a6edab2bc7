/*
 * Draws an optional centred status text on a bar just above the bottom layout, the softkeys and
 * the current view's button bar. setStatusText stores the text and repaints, while clearStatusText
 * only drops it, and a null text draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusBar {
	
	private static String statusText;
	
	private StatusBar() {
		// do nothing
	}
	
	public static void setStatusText(String text) {
		statusText = text;
		BaseView.instance.refresh();
	}
	
	public static void clearStatusText() {
		statusText = null;
	}
	
	public static void paintStatusBar(Graphics g) {
		
		// Read once into a local, so the whole paint uses one value.
		String text = statusText;
		
		if (text == null) {
			statusText = null;
			return;
		}
		
		Image background = Images.background;
		
		int height = Images.barHeight * 2;
		
		BaseView view = BaseView.instance.current;
		
		int x = 0;
		
		int y = BaseView.screenHeight - Layout.getHeight() - Softkeys.getHeight() - (view == null ? 0 : view.getButtonBarHeight()) - height;
		
		int textY = y + (height - Images.barHeight) / 2;
		
		// Draws the background once per pixel row to fill the double-height bar.
		for (int i = y; i < y + height; i++) {
			g.drawImage(background, x, i, 0);
		}
		
		g.setColor(0xFFFFFF);
		g.setFont(Images.font);
		
		// Centres the text, e.g. a screen width of 240 and a text width of 100 give x 70; wider
		// text is clamped to 0.
		x = (BaseView.screenWidth - Images.font.stringWidth(text)) / 2;
		
		g.drawString(text, Math.max(x, 0), textY + Images.textOffset, 0);
				
	}

}
