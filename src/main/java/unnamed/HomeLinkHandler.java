package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

/**
 * Handler registered for the {@code mohomepage:} URL scheme.
 *
 * <p>Handles links that go to the home page, refresh it, log in or log out.
 * The home URL is read from the property {@code "HOME_URL"}; the default value is
 * {@code "mohomepage:ShowHomeTabs"}.</p>
 *
 * <p>The class implements the {@link UrlHandler} interface so it can be
 * registered through {@link Screen#registerUrlHandler(String, UrlHandler)}.</p>
 */
public final class HomeLinkHandler implements UrlHandler {

    /** Singleton instance. */
    public static HomeLinkHandler instance;

    /** Full URL that opens the home screen; read from configuration on startup. */
    public static String homeUrl = MORANGE.instance.getPropertyOrDefault("HOME_URL", "mohomepage:ShowHomeTabs");

    /** Registers the new handler for the {@code mohomepage} scheme. */
    public HomeLinkHandler() {
        super();
        // Each construction replaces the singleton and registers the scheme again.
        instance = this;
        Screen.registerUrlHandler("mohomepage", this);
    }

    /** @return (lazily created) singleton instance */
    public static synchronized HomeLinkHandler getInstance() {
        if (instance == null) new HomeLinkHandler();
        return instance;
    }

    /**
     * Shows the home page, or starts the login when no user is logged in.
     */
    public static void openHome() {
        if (!MORANGE.instance.loggedIn) {
            MORANGE.instance.startLogin();
        } else {
            BaseView layout = BaseView.instance.current;
            // While the home content is busy, nothing happens.
            if (HomePage.getInstance().getContent().isBusy()) {
                return;
            }

            // resetState runs before the lock check, so a locked page is reset but not left.
            if (layout instanceof FormPage) {
                ((FormPage) layout).resetState();
            }
            if (layout instanceof FormPage
                    && ((FormPage) layout).controller.locked) {
                return;
            }

            // Use the section of the button bar when there is one.
            ButtonBar root = HomePage.getInstance().section.page.getButtonBar();
            HomeSection section = ((root == null)
                    ? HomePage.getInstance().section
                    : root.getParent().section);
            BaseView.instance.show(section.page, 2);
        }
    }

    /**
     * Reloads the home page.
     */
    public static void reloadHome() {
        HomePage.getInstance().reload();
    }

    /**
     * Dispatches a {@code mohomepage:} URL to the appropriate handler.
     *
     * @param url full URL starting with {@code "mohomepage:"}
     */
    public final boolean handleUrl(String url) {
        if (!StringUtils.startsWith(url, "mohomepage:")) return false;

        // An empty action after the scheme returns false.
        String action = url.substring("mohomepage:".length());
        if (!StringUtils.isEmpty(action)) {
            // ──────── GoHome[?action] ────────
            if (StringUtils.startsWith(action, "GoHome")) {
                MORANGE.openHome();
                // Any action longer than 7 characters also opens the start page, e.g. "GoHome?x".
                if (action.length() > "GoHome?".length()) {
                    HomePage.getInstance().openStartPage();
                }
                return true;
            }

            // ──────── Refresh[?force=1] ────────
            if (StringUtils.startsWith(action, "Refresh")) {
                boolean force = false;
                if (action.length() > "Refresh?".length()) {
                    Hashtable params = new Hashtable();
                    // Parameters are separated by tabs, not by '&'.
                    StringUtils.parseParams(action.substring("Refresh?".length()), params, "\t");
                    // Only the exact value "1" forces the refresh.
                    force = "1".equals((String) params.get("force"));
                }
                HomePage.getInstance().refresh(force);
                return true;
            }

            // ──────── DoLogin[?username=..&password=..&noAutoLogin=1] ────────
            if (StringUtils.startsWith(action, "DoLogin")) {
                Hashtable params = new Hashtable();
                if (action.length() > "DoLogin?".length()) {
                    StringUtils.parseParams(action.substring("DoLogin?".length()), params, "\t");
                }

                // A missing username becomes empty. The name is lower-cased before it is stored or
                // used to log in.
                final String username = StringUtils.nullToEmpty((String) params.get("username")).toLowerCase();
                final String password = (String) params.get("password");
                final boolean noAutoLogin =
                        "1".equals(StringUtils.nullToEmpty((String) params.get("noAutoLogin")));
                // This flag is set even when the login below does not start.
                MORANGE.instance.skipAutoLogin = noAutoLogin;

                // Without both username and password, no login starts, yet the URL still counts as
                // handled.
                if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
                    // Run the login off the UI thread.
                    Thread loginThread = new Thread() {
                        public void run() {
                            // The current session is logged out before the stored users are
                            // changed and the new login starts.
                            MORANGE.instance.logout();
                            if (noAutoLogin) {
                                MORANGE.instance.autoLoginUser = "";
                                Settings.set("LAST_USER", "");
                                Settings.set("DEFAULT_USER", "");
                            } else {
                                MORANGE.instance.autoLoginUser = username;
                                Settings.set("LAST_USER", username);
                                Settings.set("DEFAULT_USER", username);
                            }
                            final String pwdHash = new PasswordEncoder()
                                    .encode(password);
                            MORANGE.instance.loginUser(username, pwdHash, true);
                        }
                    };
                    loginThread.start();
                }
                return true;
            }

            // ──────── ShowSettings is not handled here ────────
            if (StringUtils.startsWith(action, "ShowSettings")) {
                // It returns false, the same as for an unknown action.
                return false;
            }

            // ──────── DoLogout ────────
            if (StringUtils.startsWith(action, "DoLogout")) {
                MORANGE.instance.logout();
                MORANGE.openHome();
                return true;
            }
            return false;
        } else {
            return false;
        }
    }
}
