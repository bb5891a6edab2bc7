package unnamed;

/** A message shown for a while over the current screen. */
public final class Dialog {

	public static void show(String text, String title, Object icon, int timeout) {
		Layout2.instance.current.showMessage(text, 1);
	}
}
