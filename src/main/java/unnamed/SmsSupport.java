package unnamed;

/**
 * Lazily loads sms support
 */
public final class SmsSupport {
	private static SmsSender instance; 
	private static int availability = -1;
	
	public static boolean isAvailable() {
		if(availability == -1) {
			availability = getInstance() != null ? 1 : 0;
		}
		return availability == 1;
	}

	public static synchronized SmsSender getInstance() {
		if(instance == null) {
			try {
				Class.forName("javax.wireless.messaging.MessageConnection");
				Class.forName("javax.wireless.messaging.TextMessage");
				
				instance = (SmsSender) Class.forName("id").newInstance();
				
			} catch (Throwable e) {
				instance = null;
			}
		}
		return instance;
	}
}
