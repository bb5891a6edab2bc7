package unnamed;

import Main.MORANGE;

import javax.microedition.io.PushRegistry;

/**
 * The platform callbacks as plain MIDP answers them: device ids from the system properties (read by setup),
 * foreground and online from the display, auto-launch from the push registry.
 */
public class PlatformCallbacks {

	private String imei;
	private String imsi;
	private int flags;

	/** Reads the device ids and the platform's APIs (flags 2 JSR-75 files, 4 JSR-120 SMS). */
	public void setup() {
		imei = MORANGE.getSystemProperty("phone.imei");
		imsi = MORANGE.getSystemProperty("phone.imsi");
		flags = (StringUtils.isEmpty(MORANGE.getSystemProperty("microedition.io.file.FileConnection.version")) ? 0 : 2)
				| (StringUtils.isEmpty(MORANGE.getSystemProperty("wireless.messaging.sms.smsc")) ? 0 : 4);
	}

	public String getImei() {
		return imei;
	}

	public String getImsi() {
		return imsi;
	}

	/** The flags of setup, and 1 for a touch screen. */
	public int platformFlags() {
		return flags | (BaseView.instance.pointerSupported ? 1 : 0);
	}

	/** Whether the push registry started the MIDlet (a push connection has input waiting). */
	public boolean isAutoLaunched() {
		try {
			return PushRegistry.listConnections(true).length > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isOnline() {
		return BaseView.instance.isOnline();
	}

	public boolean isForeground() {
		return !MORANGE.instance.suspended;
	}

	public boolean isInForeground() {
		return isForeground();
	}

	public int getBarHeight() {
		return Softkeys.getHeight();
	}
}
