package unnamed;

/** The application's shared page controller (its currentScreen is the screen on show). */
public final class Application {

	public static final BrowserController browser = BrowserController.getDefault();
}
