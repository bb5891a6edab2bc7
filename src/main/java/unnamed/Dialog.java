package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/** A message shown for a while over the current screen. */
public final class Dialog {

	public static void show(String text, String title, Object icon, int timeout) {
		Alert alert = new Alert(StringUtils.nonNull(title), text, null, AlertType.INFO);
		alert.setTimeout(timeout);
		Main.MORANGE.instance.display.setCurrent(alert, Layout2.instance.canvas);
	}
}
