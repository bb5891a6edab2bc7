package unnamed;

/** Told when the application shuts down (logout or exit). */
public interface LifecycleListener {
	void onShutdown();
}
