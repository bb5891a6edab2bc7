package unnamed;

/**
 * Lazily loads sms support
 */
public final class SmsSupport {
	private static SmsReceiver instance; 
	/**
	 * -1 means not yet probed, 1 available, 0 unavailable, so isAvailable probes only once.
	 */
	private static int availability = -1;
	
	public static boolean isAvailable() {
		if(availability == -1) {
			availability = getInstance() != null ? 1 : 0;
		}
		return availability == 1;
	}

	public static synchronized SmsReceiver getInstance() {
		if(instance == null) {
			try {
				// If either messaging class is missing, or the receiver cannot be created or cast,
				// the Throwable leaves instance null, and a later call probes again.
				Class.forName("javax.wireless.messaging.MessageConnection");
				Class.forName("javax.wireless.messaging.TextMessage");
				
				instance = (SmsReceiver) Class.forName("id").newInstance();
				
			} catch (Throwable e) {
				instance = null;
			}
		}
		return instance;
	}
}
