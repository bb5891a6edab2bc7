package unnamed;

import Main.MORANGE;

/** The image quality codes that page requests send (tag 81), and the chosen one; follows the logged-in user. */
public final class Codes implements LoginListener {

    /** Quality codes sent to the server: 1 low, 2 normal, 3 high. */
    public static final byte[] table = {1, 2, 3};

    /** Index of the chosen code in table. */
    public static int position = 1;

    private static Codes instance;

    public static synchronized Codes getInstance() {
        if (instance == null) {
            instance = new Codes();
            ImageQuality.load();
        }
        return instance;
    }

    /** A user was chosen: use the quality that user saved. */
    public void setUser(String user) {
        position = ImageQuality.saved(user);
    }

    public void refresh() {
        ImageQuality.load();
    }

    /** Logged in: the session's user may differ from the one set before. */
    public void activate() {
        ImageQuality.load();
    }

    /** Logged out: pages go back to the default quality. */
    public void deactivate() {
        if (!MORANGE.instance.loggedIn) {
            position = 1;
        }
    }
}
