/*
 * Draws a non-focusable progress bar with centred text. setProgress takes a percentage and setText
 * the label, and both request a repaint. layout records the client width, which counts as the full
 * bar.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressLabel extends Component {
	private int progress;
	private String text;
	private int barWidth;
	
	public ProgressLabel(Screen screen) {
		super(screen, 3);
	}
	
	public final void setProgress(int progress) {
		this.progress = progress;
		screen.requestRepaint();
	}
	
	public final void setText(String text) {
		this.text = text;
		screen.requestRepaint();
	}

	public final void layout(Font font, short width, int x, short y, int unused, short clientWidth, int[] positions) {
		super.layout(font, width, x, y, unused, clientWidth, positions);
		this.barWidth = clientWidth;
	}
	
	///**** overrided methods ****///
	
	public final int getItemHeight() {
		return Images.fontHeight + 4;
	}
	
	public final int getBarWidth() {
		return barWidth;
	}
	
	public final boolean isFocusable() {
		return false;
	}

	public final void paint(Graphics g, int clientX, int clientY, int clientHeight, int pad, boolean isFocused) {
		final int x = clientX;
		final int y = clientY + pad + 2;
		// The bar leaves 2 px above and below, the same 4 px that getItemHeight adds to the font
		// height.
		final int h = getContentHeight() - 4;
		
		if(progress > 0) {
			// Multiplying before dividing keeps precision: with barWidth 200 and progress 45, the
			// fill is 200*45/100 = 90 px.
			DrawUtils.fillBar(g, x, y, barWidth * progress / 100, h, Theme.progressColor, Theme.progressColor, true);
		}
		
		String s = text;
		if(!StringUtils.isEmpty(s)) {
			g.setFont(Images.font);
			g.setColor(Theme.progressTextColor);
			final int textWidth = Images.font.stringWidth(s);			

			// The text is centred on the bar's width; text wider than the bar starts left of x.
			g.drawString(s, x + (barWidth - textWidth) / 2, y + Images.textOffset, 0);
		}
	}
}
