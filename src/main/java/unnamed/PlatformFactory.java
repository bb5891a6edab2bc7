package unnamed;

/** The platform callbacks: only on a BlackBerry (none elsewhere, e.g. MicroEmulator, where the CJME path runs). */
public final class PlatformFactory {

	public static PlatformCallbacks create() {
		try {
			Class.forName("net.rim.device.api.system.DeviceInfo");
		} catch (Throwable e) {
			return null;
		}
		PlatformCallbacks callbacks = new PlatformCallbacks();
		callbacks.setup();
		return callbacks;
	}
}
