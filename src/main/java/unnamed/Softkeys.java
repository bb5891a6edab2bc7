package unnamed;

import javax.microedition.lcdui.Graphics;

/** The soft key bar at the bottom of the host: the left key opens the view's menu, the right key goes back. */
public final class Softkeys {

	public static final int LEFT = -6;
	public static final int RIGHT = -7;
	public static final int BACK = -11;

	public static int getHeight() {
		return Images.fontHeight + 4;
	}

	static void paint(Graphics g, BaseView view) {
		int h = getHeight();
		int y = BaseView.screenHeight - h;
		g.setColor(0x333333);
		g.fillRect(0, y, BaseView.screenWidth, h);
		g.setColor(0xFFFFFF);
		g.setFont(Images.font);
		String left = view instanceof Screen ? StringUtils.orDefault(((Screen) view).getLeftSoftLabel(), "Options") : null;
		if (!StringUtils.isEmpty(left)) {
			g.drawString(Localizer.translate(left), 2, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		String right = view.backLabel();
		if (!StringUtils.isEmpty(right)) {
			g.drawString(right, BaseView.screenWidth - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
		}
	}

	static void left(BaseView view) {
		if (view instanceof Screen && !((Screen) view).handleLeftSoftKey()) {
			Screen s = (Screen) view;
			s.showMenu("", s, s.buildMenu(), 0);
		}
	}

	static void right(BaseView view) {
		view.onBack();
	}
}
