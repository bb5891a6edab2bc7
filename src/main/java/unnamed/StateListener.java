package unnamed;

/** Told when the application is paused (suspended) or resumed. */
public interface StateListener {
	void suspendedChanged(boolean suspended);
}
