package unnamed;

/** Set while a server login is in progress: MORANGE.startLogin then only clears it instead of opening the login screen. */
public final class BusyState {

	private static boolean busy;

	public static synchronized boolean isBusy() {
		return busy;
	}

	public static synchronized void setBusy(boolean value) {
		busy = value;
	}
}
