package unnamed;

/** Starts (or resumes) the MIDlet from startApp through its startPoint(). */
public final class AppStarter {

	public AppStarter(AppCallbacks app) {
		app.startPoint();
	}
}
