package unnamed;

import Main.MORANGE;

// Passes text to a content handler service when the platform has one,
// else to MORANGE.openUrl.

public final class PlatformBridge {

    private static TextCallback service = null;
    private static int serviceStatus = -1;  // -1=unchecked, 0=unavailable, 1=ready

    /**
     * Check if the service is available.
     * Lazily instantiates the backend on first call.
     */
    public static boolean isAvailable() {
        if (serviceStatus == -1) {
            // The result is cached; after one failed load the service is never tried again.
            serviceStatus = (loadService() != null) ? 1 : 0;
        }
        return serviceStatus == 1;
    }

    private static synchronized TextCallback loadService() {
        if (service != null) return service;
        try {
            // Only available where the content handler API exists.
            Class.forName("javax.microedition.content.Invocation");
            // Any failure, including a failed cast, makes the service unavailable.
            service = (TextCallback) Class.forName("ds").newInstance();
        } catch (Throwable t) {
            service = null;
        }

        return service;
    }

    /**
     * Send a text to the platform service, or open it through MORANGE when there is none.
     */
    public static void sendCommand(String text) throws Exception {
        if (isAvailable()) {
            loadService().onText(text);
        } else {
            MORANGE.openUrl(text);
        }
    }
}
