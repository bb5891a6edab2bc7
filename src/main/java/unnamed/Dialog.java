package unnamed;

/** A message shown for a while over the current screen. */
public final class Dialog {

	public static void show(String text, String title, Object icon, int timeout) {
		BaseView.instance.current.showMessage(text, 1);
	}
}
