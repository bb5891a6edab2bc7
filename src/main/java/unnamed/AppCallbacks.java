package unnamed;

/** The MIDlet as AppStarter starts it. */
public interface AppCallbacks {
	void startPoint();
}
