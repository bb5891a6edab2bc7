/*
 * Runs the MIDlet for a messaging client and holds the state that the rest of the program reaches
 * through the static instance. The constructor reads the JAD properties, builds the display,
 * session, timer, clock task and loading screen, and loads the language lists from /langdef.txt.
 * The first startPoint call starts a thread that runs run(): it waits for a screen size, loads
 * record stores and settings, asks for a language, builds the user agent and clientInfo, restores
 * the saved credentials, registers the login listeners and logs in. Later startPoint calls only
 * resume. Type-13 session messages and "$:" or "native:" screen actions come back into this class.
 */
package Main;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Codes;
import unnamed.AccountsScreen;
import unnamed.NameGenerator;
import unnamed.HomeLinkHandler;
import unnamed.Encoder;
import unnamed.Selector;
import unnamed.LoginScreen;
import unnamed.ActionCommand;
import unnamed.Component;
import unnamed.SmsSupport;
import unnamed.Images;
import unnamed.Settings;
import unnamed.PlatformFactory;
import unnamed.SessionController;
import unnamed.Roster;
import unnamed.Screen;
import unnamed.BaseView;
import unnamed.Camera;
import unnamed.JsonNode;
import unnamed.Logger;
import unnamed.Diagnostics;
import unnamed.StateListener;
import unnamed.PlatformCallbacks;
import unnamed.LocaleSetup;
import unnamed.Inbox;
import unnamed.Listener;
import unnamed.ClockTask;
import unnamed.StringUtils;
import unnamed.LoginListener;
import unnamed.DateTimeUtil;
import unnamed.FileNames;
import unnamed.AppCallbacks;
import unnamed.BusyState;
import unnamed.EventHandler;
import unnamed.AppStarter;
import unnamed.Session;
import unnamed.Worker;
import unnamed.LifecycleListener;
import unnamed.ImageQuality;
import unnamed.Localizer;
import unnamed.RecordCleaner;
import unnamed.RecordStorage;
import unnamed.Message;
import unnamed.ServiceListener;
import unnamed.Loader;

public class MORANGE extends MIDlet implements Runnable, ServiceListener, Listener, AppCallbacks, EventHandler {
   
    /**
     * Set by the constructor; the static helpers (log, isLoggedIn, openUrl, appendDomain)
     * dereference it, so they depend on the constructor having run.
     */
    public static MORANGE instance;
    public Logger logger;
    
    /**
     * Created in the constructor, which also routes message type 13 on its router to handleMessage
     * here.
     */
    public Session session;
    /**
     * Current user; login() and run() fill it, together with password, from the DEFAULT_USER
     * setting when nothing is already held in memory.
     */
    public String userName;
    /**
     * Holds the stored hash read from the "PASSWORDMD5_" + user setting, not typed text; logout
     * sets it and userName to null.
     */
    public String password;
    public int pendingCount;
    
    public Display display;
    /**
     * Guards startPoint so that the startup thread in run() is started only once.
     */
    private boolean started = false;
    /**
     * Local login flag: refreshItems sets it and logout clears it; isLoggedIn() reads the session
     * state instead.
     */
    public boolean loggedIn;

    /**
     * One Timer shared by the clock task and the periodic status task from handleMessage.
     */
    public Timer timer;

    /**
     * LoginListener objects added through addItem; refreshItems, activateItems and deactivateItems
     * walk it in insertion order.
     */
    private Vector updateListeners;

    
    /**
     * These five toggles are read from settings in run(), flipped and saved by handleAction, and
     * shown as check marks by expandPlaceholder.
     */
    public static boolean vibrationOn;
    public static boolean audioAlertOn;
    public static boolean flashOn;
    public static boolean bringToFront;
    public static boolean autoRun;
    /**
     * Stays -1 until a language is chosen or read from LANG_IDX; currentLanguage maps an
     * out-of-range value to index 0.
     */
    public static int langIndex = -1;

    /**
     * True unless the JAD property HashedPassword is exactly "0".
     */
    public boolean hasHashedPassword = true;
    public boolean showPtr = true;
    /**
     * The constructor prefixes a non-empty JAD Domain value with "@", so appendDomain and
     * getFullUsername can concatenate it directly.
     */
    public String domain = null;

    public boolean supportCamera = true;
    public String subVersion = null;
    public boolean numericUsername = false;

    /**
     * From JAD KeepAlive, with 600000 as the default when the property is missing or does not
     * parse.
     */
    public long keepAliveMs;

    public int defaultSize = 400;

    public String userAgent = null;


    /**
     * Key/value copy of the tokens that run() writes into userAgent; applyLanguage updates "Lang"
     * in both places.
     */
    public JsonNode clientInfo = new JsonNode();
    /**
     * Filled in run() from the first non-empty of the platform value and a list of vendor system
     * properties.
     */
    public static String imei = null;
    public static String imsi = null;

    /**
     * Last fallback in run() when both imsi and imei are empty.
     */
    public static String deviceId = null;

    public boolean enableHide = false;
    public boolean defaultOffline = false;

    public boolean noImageShadow = false;



    public boolean debug = false;
    public boolean saveImage = true;
    public String usernamePrefix = null;


    public boolean capBackNoRefresh = false;
    public boolean bbForceDefaultApn = false;

    public boolean noExit = false;
    public boolean noMenuBar = false;

    public boolean noLogout = false;

    public boolean legacyFlag = false;

    /**
     * SMS push port from JAD PushRegPort; the empty default makes run() skip push registration and
     * the SMS listener.
     */
    public String pushRegPort = null;
    
    
    public boolean ready = true;


    
    /**
     * volumeLevels and volumeBars are parallel arrays indexed by volumeIndex: index 2 gives level
     * 60 for playback and "+++--" for display.
     */
    public static final int[] volumeLevels = {20, 40, 60, 80, 100};  
    public static final String[] volumeBars = {"+----", "++---", "+++--", "++++-", "+++++"};   
    /**
     * Defaults to 4, the last index (level 100); run() replaces it with the VOLUME setting.
     */
    public int volumeIndex = 4;

    /**
     * Formatted time shown for "$:CLOCK"; volatile because run() and updateClock write it while
     * the UI thread reads it.
     */
    public volatile String clock;
    private ClockTask clockTask;

    public long freeMemory;
    public static String className;
    public static PlatformCallbacks platform;

    /**
     * Read across threads; only setSuspended changes it, and it does so under the stateListeners
     * lock.
     */
    public volatile boolean suspended = false;
    /**
     * All applications that register as a StateListener will be notified 
     * whenever the application is paused or resumed.
     */
    private Vector stateListeners = new Vector();
    
    /**
     * Duplicates are ignored. It locks the same vector as setSuspended, so no listener is added
     * while a notification is running.
     */
    public final void addStateListener(StateListener stateListener) {
        synchronized(stateListeners) {
            if (!stateListeners.contains(stateListener))
                stateListeners.addElement(stateListener);
        }
    }
    
    /**
     * Acts only when the value changes, so a repeated pause or resume does not notify listeners
     * twice. On plain MIDP (no platform callbacks) suspending calls flashBacklight(0), which MIDP
     * defines as stopping any flashing in progress.
     */
    public final void setSuspended(boolean suspended) {
        synchronized(stateListeners) {
            if (suspended != this.suspended) {
                MORANGE.log("M.SIDL: " +
                        suspended);
                this.suspended = suspended;
                if (platform == null && suspended) {
                    MORANGE.instance.display.flashBacklight(0);
                }
                for (int i=0; i<stateListeners.size(); i++) {
                    ((StateListener)stateListeners.elementAt(i)).suspendedChanged(
                            suspended);
                }
            }
        }
    }

    /**
     * Starts at -1, which neither 0 nor 1 equals, so the first capability-2 status is always sent.
     */
    private byte lastFlags = (byte)-1;

    public BaseView loadingScreen;

    /**
     * Caches one Player per resource path, so each sound is created only once and later calls
     * reuse it.
     */
    private Hashtable players = new Hashtable();
    
    /**
     * Listeners already given setUser/refresh for lastUserName; refreshItems clears it when the
     * user changes.
     */
    private Vector notifiedItems = new Vector();
    private String lastUserName = null;
    
    public static int caps = 0;

    
    public static String deviceHash = null;
    

    /**
     * run() waits on this while the first-launch language menu is shown; the same object goes to
     * the menu's RestartPromptListener.
     */
    private Object waitLock = new Object();
    
    /**
     * Taken from bit 0 of a type-13 message. While it is true, pause, resume and destroy report
     * capability 2 to the server.
     */
    private boolean inBackground = false;
    /**
     * The repeating status task created by handleMessage; each new type-13 message cancels the one
     * before it.
     */
    private TimerTask flagTask = null;
    
    private Vector lifecycleListeners = new Vector();

    AppStarter starter;

    /**
     * Session state 1 means signed in on the server; this requires instance and session to exist.
     */
    public static boolean isLoggedIn() {
        return instance.session.state == 1;
    }
            
    /**
     * Compares against the cached freeMemory value, not a fresh reading, and refreshes it only
     * after a gc. Example: cached 50000 and p = 100000 triggers System.gc().
     */
    public final void collectIfLow(int p) {
        if (freeMemory < p) {
            System.gc();
            refreshFreeMemory();
        }
    }

    /**
     * The only place freeMemory is updated in this class; collectIfLow relies on someone calling
     * this first.
     */
    public final void refreshFreeMemory() {
        freeMemory = FileNames.runtime.freeMemory();
    }
       
    /**
     * Messages are dropped without error until run() creates the logger, which is why run()
     * buffers its first timings in a vector.
     */
    public static void log(String text) {
        if ((MORANGE.instance != null) && (MORANGE.instance.logger != null))
            MORANGE.instance.logger.log(text);
    }

    /**
     * Goes to the logger's show method and does nothing before the logger exists.
     */
    public static void showMessage(String text, boolean toCenter) {
        if ((MORANGE.instance != null) && (MORANGE.instance.logger != null)) {
            MORANGE.instance.logger.show(text);
        }
    }

    /**
     * Both a missing property and an empty one give def.
     */
    public final String getPropertyOrDefault(String name, String def) {
        String s = getAppProperty(name);
        return StringUtils.isEmpty(s) ? def : s;
    }

    /**
     * Any exception thrown by System.getProperty, such as a security refusal, becomes null, so
     * callers must handle null as well as empty.
     */
    public static String getSystemProperty(String key) {
        try {
            return StringUtils.nonNull(System.getProperty(key));
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends a type-13 message holding [capability, 0 or 1] through the session. Only capability 2
     * is deduplicated: pause sends (2,false) and sets lastFlags to 0, so a second pause before a
     * resume sends nothing. Capability 3 from the periodic task is always sent.
     */
    public final void sendStatus(byte capability, boolean flag) {
        byte flags = (byte)(flag ? 1 : 0);
        if ((capability == 2) && (flags == lastFlags))
            return;
        if (capability == 2)
            lastFlags = flags;
        
        Vector data = new Vector();
        data.addElement(new Byte(capability));
        data.addElement(new Byte(flags));

        MORANGE.instance.session.send(null, 18, 0, 
                new Message().set((byte)13, data), null);
    }

    /**
     * The first call starts the startup thread; later calls are resumes that clear suspension,
     * show the current screen again and, in background mode, report (2,true).
     */
    public void startPoint() {
        if (started) {
            setSuspended(false);
            refreshScreen();
            if (inBackground)
                sendStatus((byte)2, true);
        } 
        else {
            // Move most of the initialization stuff inside the thread.
            started = true;

            new Thread(this).start();
        }
    }

    /**
     * Does nothing for a null or empty resource. The MIME type comes from the extension: ".wav"
     * gives audio/x-wav, ".mp3" gives audio/mpeg and anything else audio/amr. If creation fails
     * nothing is cached, so the next call tries again.
     */
    public final void playSound(String resource) {
        if (StringUtils.isEmpty(resource))
            return;
        
        Player player = (Player)players.get(resource);
        if (player == null) {
            try {
                player = Manager.createPlayer(getClass().getResourceAsStream(resource), 
                            resource.endsWith(".wav") ? "audio/x-wav" : resource.endsWith(".mp3") ? "audio/mpeg" : "audio/amr");
                players.put(resource, player);
            } 
            catch (Exception e) {
                log("M.PA1: " + e + " " +
                        resource);
            }
        }
        
        if (player != null) {
            try {
                player.realize();
                // The volume is set again on every play, so a change to volumeIndex applies to
                // cached players too.
                VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
                if (vc != null)
                    vc.setLevel(MORANGE.volumeLevels[volumeIndex]);
                player.start();
            }
            catch (Exception e) {
                log("M.PA2: " + e + " " +
                        resource);
            }
        }
    }

    /**
     * Returns at once when nothing is requested. Bringing the app to the front is done only on
     * plain MIDP. Vibration and backlight run before the sound check, so with platform callbacks
     * present they still fire while the sound is skipped.
     */
    public final void alert(int duration, boolean back, boolean vibrate, boolean light, String sound) {
       if (!back && !vibrate && StringUtils.isEmpty(sound) && !light) {
            return;
        }

        if (back && (platform == null)) {
            Displayable d = display.getCurrent();
            if ((d != null) && !d.isShown()) {
                refreshScreen();
            }
        }        
        if (vibrate) {
            display.vibrate(duration);
        }
        if (light) {
            display.flashBacklight(duration);
        }

        if (!StringUtils.isEmpty(sound)) {
            if (platform != null)
                return;
            playSound(sound);
        }
    }
    

    /**
     * Synchronized so that two refreshes cannot notify the same listener twice. Example: user A
     * refreshes L1 and L2; after addItem(L3) the next call refreshes only L3; switching to user B
     * clears the record and refreshes all three.
     */
    public final synchronized void refreshItems() {
        loggedIn = true;
        Vector listeners = updateListeners;
        if (!StringUtils.isEqual(lastUserName, userName)) {
            notifiedItems.removeAllElements();
            lastUserName = userName;
        }

        for (int i=0; i<listeners.size(); ++i) {
            LoginListener callback = (LoginListener)listeners.elementAt(i);
            if (!notifiedItems.contains(callback)) {
                notifiedItems.addElement(callback);
                callback.setUser(userName);
                callback.refresh();
            }
        }
    }
        
    /**
     * Unlike refreshItems it keeps no record, so each call activates every listener again.
     */
    public final synchronized void activateItems() {
        System.currentTimeMillis();
    
        Vector listeners = updateListeners;
        for (int i=0; i<listeners.size(); ++i) {
            LoginListener callback = (LoginListener)listeners.elementAt(i);
            callback.activate();
        }
    }

    /**
     * Runs from shutdownSession when the session is already closing; it takes no lock.
     */
    public final void deactivateItems() {
        Vector listeners = updateListeners;
        for (int i=0; i<listeners.size(); ++i) {
            LoginListener callback = (LoginListener)listeners.elementAt(i);
            callback.deactivate();
        }
    }
    
    /**
     * A configured domain already starts with "@" and is appended even if uri contains '@'. The
     * default domain is used only when uri has no '@'. Example: with no configured domain, "alice"
     * gets Localizer.defaultDomain appended, while "alice@x" stays as it is.
     */
    public static String appendDomain(String uri) {
        // Append the domain.
        if (!StringUtils.isEmpty(MORANGE.instance.domain))
            uri = uri + MORANGE.instance.domain;
        else if (uri.indexOf('@') < 0) // No configured domain, append the default one.
            uri = uri + Localizer.defaultDomain;
        
        return uri;
    }

    /**
     * Uses the default domain unless a domain is configured and showPtr is false, in which case
     * the configured domain is used.
     */
    public final String getFullUsername() {
        String fullUserName = StringUtils.joinDomain(userName,
                Localizer.defaultDomain);
        if (!StringUtils.isEmpty(domain) && !MORANGE.instance.showPtr)
            fullUserName = StringUtils.joinDomain(userName, domain);
        return fullUserName;
    }

    /**
     * While a busy state is showing, the call only cancels it, so the login screen needs a second
     * call.
     */
    public final void startLogin() {
        if (dismissBusy())
            return;

        new LoginScreen("", "").show();
    }
        
    public static boolean dismissBusy() {
        if (BusyState.isBusy()) {
            BusyState.setBusy(false);
            return true;
        }

        return false;
    }
        
    /**
     * If the session is already closing, it only deactivates listeners. Otherwise it signs out
     * (when the session is logged in) and then closes.
     */
    public final void shutdownSession() {
        if (session.isClosing()) {
            deactivateItems();
            return;
        }

        if (isLoggedIn()) {
            session.signOut();
        }
        session.close();
    }
    
    /**
     * Does nothing unless logged in locally. Clearing DEFAULT_USER stops the next start from
     * logging in with the saved hash, and shutdown(true) hides the progress view again afterwards.
     */
    public final void logout() {
        if (!loggedIn) 
            return;
        
        loggedIn = false;
        userName = null;
        password = null;
        Settings.put("DEFAULT_USER", "");
        
        shutdownSession();

        shutdown(true);
    }

    /**
     * The user that DEFAULT_USER names for auto login; expandPlaceholder and handleAction compare
     * it with userName.
     */
    public String autoLoginUser;
    /** Set when a login asked not to become the auto-login user (login screen toggle, DoLogin noAutoLogin=1). */
    public boolean skipAutoLogin;
    /**
     * Prefers credentials already in memory. Otherwise it loads DEFAULT_USER and its stored hash,
     * and when either is empty it reloads the home view instead of logging in.
     */
    public final void login(boolean autoLogin) {
        if (!StringUtils.isEmpty(userName) && !StringUtils.isEmpty(password)) {
            loginUser(userName, password, autoLogin);
            return;
        }

        String lastUser = Settings.get("DEFAULT_USER");
        autoLoginUser = lastUser;
        String password = Settings.get(new StringBuffer().append("PASSWORDMD5_").append(lastUser).toString());
        if (StringUtils.isEmpty(lastUser) || StringUtils.isEmpty(password)) {
            HomeLinkHandler.getInstance();
            HomeLinkHandler.reloadHome();
            return;
        }

        loginUser(lastUser, password, autoLogin);
    }
    
    /**
     * Logs in locally only when the hash matches the stored one; on a mismatch nothing changes
     * here, though loginUser may still connect.
     */
    private void verifyAndLogin(String user, String hash) {
        
        String password = Settings.get(new StringBuffer().append("PASSWORDMD5_").append(user).toString());
        
        if (StringUtils.isEqual(password, hash)) {        
            // Login immediately.
            MORANGE.instance.userName = user;
            MORANGE.instance.password = hash;
            refreshItems();
            
            HomeLinkHandler.getInstance();
            HomeLinkHandler.reloadHome();
        }
    }
    
    /**
     * The local check runs only when not already logged in. The network connection with these
     * credentials is made only when autoLogin is true, so a false value gives an offline local
     * login.
     */
    public final void loginUser(String user, String hash, boolean autoLogin) {
        if (!loggedIn)
            verifyAndLogin(user, hash);
        
        if (autoLogin) {
            session.setCredentials(user, hash);
            session.connect();
        }
    }
    
    /**
     * Null and duplicate listeners are ignored; the order of addition is the order of
     * notification.
     */
    public final void addItem(LoginListener callback) {
        if (callback == null) return;

        if (!updateListeners.contains(callback))
            updateListeners.addElement(callback);
    }

    /**
     * Adds the five singleton listeners in a fixed order inside one Settings begin/commit, logging
     * the time each getInstance took as "1:" to "5:". Afterwards it refreshes the listeners if
     * logged in locally and activates them if the session is signed in.
     */
    private void loadStartupData() {
        Settings.begin();
        
        long readTime = System.currentTimeMillis();
        addItem(Codes.getInstance());
        log("1: " + (System.currentTimeMillis() - readTime));

        // A stored BDFA of "1" turns off the forced default APN even when the JAD property asked
        // for it.
        if (bbForceDefaultApn && "1".equals(Settings.get("BDFA"))) {
            bbForceDefaultApn = false;
        }
        
        
        
        readTime = System.currentTimeMillis();
        addItem(AccountsScreen.getInstance());        
        log("2: " + (System.currentTimeMillis() - readTime));
        
        readTime = System.currentTimeMillis();
        addItem(SessionController.getInstance());
        log("3: " + (System.currentTimeMillis() - readTime));

        readTime = System.currentTimeMillis();
        addItem(Roster.getInstance());
        log("4: " + (System.currentTimeMillis() - readTime));
        
        readTime = System.currentTimeMillis();        
        addItem(Inbox.getInstance());
        log("5: " + (System.currentTimeMillis() - readTime));
        
        System.currentTimeMillis();
        Settings.commit();
        
        if (loggedIn) {
            refreshItems();
        }
        
        if (isLoggedIn()) {
            activateItems();
        }
    }
    
    public final boolean isSessionActive() {
        return session != null && isLoggedIn();
    }
    
    public final void updateClock() {
        clock = DateTimeUtil.formatTime(System.currentTimeMillis());
    }

    public static void openHome() {
        HomeLinkHandler.getInstance();
        HomeLinkHandler.openHome();
    }

    // Languages
    private static String[] langKeys;
    private static String[] langNames;
    private static String[] langPrompts;
    
    /**
     * Returns "en" when no keys were loaded; an index of -1 or out of range uses the first key, so
     * keys {en, zh} with index -1 give "en".
     */
    public static String currentLanguage() {
        if (langKeys == null || langKeys.length == 0)
            return "en";
        return langKeys[(langIndex < 0 || langIndex >= langKeys.length ? 0 : langIndex)];
    }

    /**
     * Returns false when the index is unchanged. Otherwise it sets the language, swaps the "Lang/"
     * token in userAgent (for example "Lang/en" to "Lang/zh"), updates clientInfo only if it
     * already has Lang, saves LANG_IDX and redraws the current view.
     */
    private static boolean applyLanguage(int newIndex) {
        if (newIndex == langIndex)
            return false;
        String oldLang = currentLanguage();
        MORANGE.langIndex = newIndex;
        String newLang = currentLanguage();
        Localizer.setLanguage(newLang);
        if (!StringUtils.isEqual(oldLang, newLang) && !StringUtils.isEmpty(instance.userAgent)) {
            instance.userAgent = 
                    StringUtils.replace(instance.userAgent, "Lang/" + oldLang, "Lang/" + newLang);
            if (instance.clientInfo.has("Lang")) {
                instance.clientInfo.put("Lang", newLang);
            }
        }
        Settings.put("LANG_IDX", String.valueOf(langIndex));
        Component.reload();
        BaseView.instance.current.invalidate();
        return true;
    }

    /**
     * Adds one command per prompt with its index as priority; a Cancel command (priority 1000) is
     * added only when canControl is true, so the first-launch menu can't be dismissed without a
     * choice.
     */
    private static void showLanguageMenu(boolean canControl, Object lock, boolean exitOnCancel) {
        Vector commands = new Vector();

        for(int i=0; i<langPrompts.length; ++i) {
            commands.addElement(new ActionCommand(
                                    0, langPrompts[i], Command.SCREEN, i, null
                                   ).setText(langPrompts[i]));
        }

        if (canControl) {
            // Add the cancel command
            commands.addElement(
                    new ActionCommand(
                        4, "Cancel", Command.SCREEN, 1000, null
                    )
                );
        }

        RestartPromptListener listener = new RestartPromptListener(lock, commands, exitOnCancel);
        BaseView.instance.current.showMenu("", listener, commands, 0);
    }
    
    /**
     * Turns "/" into "-" and spaces into "_" so that a value can't break the space-separated
     * "Name/Value" tokens of the user agent: "Model X 1/2" becomes "Model_X_1-2".
     */
    private static String sanitize(String s) {
        return StringUtils.replace(StringUtils.replace(s, "/", "-"), " ", "_");
    }
    
    private static void registerSmsPush(String port) {
        String connection = "sms://:" + port;
        String midletName = PushRegistry.getMIDlet(connection);
        log("M.PRI1: " + midletName + " " +
                connection);
        if (StringUtils.isEmpty(midletName)) {
            try {
                PushRegistry.registerConnection(connection, className, "*");
            }
            catch (Exception e) {
                log("M.PRI2: " + e);
            }
        }
        else {
            try {
                String[] connections = PushRegistry.listConnections(true);
                for (int i=0; i<connections.length; ++i) {
                    log("M.PRI3: " + connections[i]);
                }
            }
            catch (Exception e) {
                log("M.PRI4: " + e);
            }
        }
    }
    
    public final void logServerText(String displayText, String serverText ) {
        log("M.OTSR: " + 
                displayText + " " + serverText);
    }
    
    public void run() {
        loadingScreen.show();
        
        long startTime = System.currentTimeMillis();
        Vector messages = new Vector();
        
        // Startup can't continue until the display reports a non-zero height, so this polls every
        // 200 ms.
        while (BaseView.screenHeight == 0) {
            try {
                Thread.sleep(200);
            } catch (Exception e) {}
        }
        
        // Until this point log() dropped text, so the startup timings are kept in messages and
        // flushed later.
        if (logger == null) {
            logger = new Logger();
        }
        
        messages.addElement("S-1: " +
                (System.currentTimeMillis() - startTime));

        
        long newStartTime = System.currentTimeMillis();
        // The record store list is read once and passed to both Loader and RecordCleaner, so both
        // see the same set.
        String[] rmss = RecordStore.listRecordStores();

        messages.addElement("S-2: " +
                (System.currentTimeMillis() - newStartTime));

        newStartTime = System.currentTimeMillis();
        Loader.load(rmss);
        messages.addElement("S-3: " +
                (System.currentTimeMillis() - newStartTime));

        newStartTime = System.currentTimeMillis();
        RecordCleaner.clean(rmss);    
        messages.addElement("S-4: " +
                (System.currentTimeMillis() - newStartTime));
        
        newStartTime = System.currentTimeMillis();
        // Opens a settings batch that stays open until the commit at the end of run().
        Settings.begin();
        messages.addElement("S-5: " +
                (System.currentTimeMillis() - newStartTime));
   
        newStartTime = System.currentTimeMillis();
        Session.prepare();
            
        BusyState.isBusy();
        new Diagnostics();
        messages.addElement("S-6: " +
                (System.currentTimeMillis() - newStartTime));
        
        newStartTime = System.currentTimeMillis();
        // Runs only when PushRegPort is set; the SMS listener is added only where SmsSupport
        // reports itself available.
        if (!StringUtils.isEmpty(pushRegPort)) {
            registerSmsPush(pushRegPort);
            if (SmsSupport.isAvailable()) {
                SmsSupport.getInstance().listen(pushRegPort, this);
            }
        }
        messages.addElement("S1: " +
                (System.currentTimeMillis() - newStartTime));
        
        newStartTime = System.currentTimeMillis();        
        vibrationOn = Settings.getOrDefault("ENABLE_VIBRATION", "1").equals("1");
        audioAlertOn = Settings.getOrDefault("ENABLE_AUDIO_ALERT", "1").equals("1");
        flashOn = Settings.getOrDefault("FLASH_BACKLIGHT", "0").equals("1");
        bringToFront = Settings.getOrDefault("BRING_TO_FOREGROUND", "0").equals("1");
        autoRun = Settings.getOrDefault("AUTO_RUN", "1").equals("1");
        // If auto run is off and the platform says it launched the app on its own, the app exits
        // here before any login.
        if (!autoRun && platform != null && platform.isAutoLaunched()) {
            destroyApp(true);
            return;
        }
        // With no saved language: more than one prompt shows the menu and blocks this thread;
        // exactly one applies index 0. Otherwise the saved LANG_IDX is parsed with 0 as the
        // fallback.
        String savedLang = Settings.get("LANG_IDX");
        if (StringUtils.isEmpty(savedLang) && langPrompts != null) {
            if (langPrompts.length > 1) {
                synchronized(waitLock) {
                    showLanguageMenu(false, waitLock, false);
                    try {
                        waitLock.wait();                        
                    }
                    catch (Exception e) {}
                }
            }
            else if (langPrompts.length == 1)
                applyLanguage(0);
        }
        else {
            langIndex = StringUtils.toInt(savedLang, 10, 0);
            Localizer.setLanguage(currentLanguage());
        }
        Component.reload();
            
        messages.addElement("S2: " +
                (System.currentTimeMillis() - newStartTime));
        
        newStartTime = System.currentTimeMillis();
        // Falls back to model, name and software version properties when microedition.platform is
        // empty; the fallback puts in its own "/" between name and version.
        String platformInfo = sanitize(getSystemProperty("microedition.platform"));
        if (StringUtils.isEmpty(platformInfo)) {
            platformInfo = 
                    sanitize(StringUtils.nonNull(getSystemProperty("device.model"))) + 
                    sanitize(StringUtils.nonNull(getSystemProperty("device.name"))) + 
                    "/" +
                    sanitize(StringUtils.nonNull(getSystemProperty("software.version")));
        }
        
        String platformName = "";
        String platformVersion = "";
        platformInfo = StringUtils.orDefault(platformInfo, "UnknownPlatform");
        // Splits at the first "/": "Phone200/2.1" gives name "Phone200" and version "2.1"; with no
        // slash, or one at position 0, the whole string is the name and the version stays empty.
        int x = platformInfo.indexOf("/");
        if (x <= 0) {
            platformName = platformInfo;
        }
        else {
            platformName = platformInfo.substring(0, x);
            platformVersion = platformInfo.substring(x + 1, platformInfo.length());
        }
        StringBuffer sbuf = new StringBuffer();
        
        // Built as a bit mask: bit 1 comes from capBackNoRefresh and 0x80 from pointer support,
        // the rest are fixed. Example: no CapBackNoRefresh and a pointer gives 4+8+16+64+128+256 =
        // 476.
        caps = 0;
        caps |= capBackNoRefresh ? 1 : 0;
        caps |= 4;
        caps |= 8;
        caps |= 0x10;
        caps |= 0x40;
        if (BaseView.instance.pointerSupported) {
            caps |= 0x80;
        }
        caps |= 0x100;
        // Each following step appends a space and a "Key/Value" token to the user agent and stores
        // the same value in clientInfo.
        sbuf.append(platformInfo);
        clientInfo.put("PlatformName", platformName);
        clientInfo.put("PlatformVersion", platformVersion);
                
        // Add more info.
        String sysJ2MEConfig = sanitize(StringUtils.orDefault(getSystemProperty("microedition.configuration"), "Unknown"));
        sbuf.append(' ').
            append("JConf/").
            append(sysJ2MEConfig);
        clientInfo.put("JConf", sysJ2MEConfig);
        
        String sysJ2MEProfiles = sanitize(StringUtils.orDefault(getSystemProperty("microedition.profiles"), "Unknown"));
        sbuf.append(' ').
            append("JProf/").
            append(sysJ2MEProfiles);
        clientInfo.put("JProf", sysJ2MEProfiles);            
            
        String sysJ2MEEncoding = sanitize(StringUtils.orDefault(getSystemProperty("microedition.encoding"), "Unknown"));
        sbuf.append(' ').
            append("Encoding/").
            append(sysJ2MEEncoding);
        clientInfo.put("Encoding", sysJ2MEEncoding);
                
        String sysJ2MELocale = sanitize(StringUtils.orDefault(getSystemProperty("microedition.locale"), "Unknown"));
        sbuf.append(' ').
            append("Locale/").
            append(sysJ2MELocale);
        clientInfo.put("Locale", sysJ2MELocale);
        
        String currentLang = sanitize(StringUtils.language);
        sbuf.append(' ').
            append("Lang/").
            append(currentLang);
        clientInfo.put("Lang", currentLang);

        sbuf.append(' ').append("Caps/").append(MORANGE.caps);
        clientInfo.put("Caps", String.valueOf(caps));

        // Client Information
        String clientVersion = sanitize(Localizer.version);
        sbuf.append(' ').
             append("Morange/").
             append(clientVersion);
        clientInfo.put("ClientVersion", clientVersion);
        
        String appDomain = sanitize(MORANGE.instance.domain);
        sbuf.append(' ').
             append("Domain/").
             append(appDomain);
        clientInfo.put("Domain", appDomain);
        
        String clientBuild;
        // Client type is CBB when platform callbacks exist, adding a CBBP token with the platform
        // flags in hex; otherwise it is CJME.
        if (platform != null) {
            clientBuild = sanitize(subVersion);
            sbuf.append(' ').
                append("CBB/").
                append(clientBuild);
            clientInfo.put("ClientBuild", clientBuild);
            clientInfo.put("ClientType", "CBB");
            
            String hexPlatform = Integer.toHexString(platform.platformFlags());
            sbuf.append(' ').
                append("CBBP/").
                append(hexPlatform);
            clientInfo.put("CBBP", hexPlatform);
        }
        else {
            clientBuild = sanitize(subVersion);
            sbuf.append(' ').
                append("CJME/").
                append(clientBuild);
            clientInfo.put("ClientBuild", clientBuild);
            clientInfo.put("ClientType", "CJME");
        }
        // Any exception while reading identifiers or settings in this block is only logged, and
        // userAgent is still built from the tokens already appended.
        try {
            String RL_IMEI = platform == null ? null : platform.getImei();
            imei = StringUtils.firstNonEmpty(new String[] {
                RL_IMEI,
                getSystemProperty("IMEI"), 
                getSystemProperty("imei"), 
                getSystemProperty("phone.imei"), 
                getSystemProperty("com.nokia.IMEI"), 
                getSystemProperty("com.nokia.imei"), 
                getSystemProperty("com.nokia.mid.imei"),
                getSystemProperty("com.sonyericsson.imei"), 
                getSystemProperty("com.samsung.imei"), 
                getSystemProperty("com.siemens.imei"), 
                getSystemProperty("com.motorola.IMEI"), 
            });
            
            String RL_IMSI = platform == null ? null : platform.getImsi();
        
            imsi = StringUtils.firstNonEmpty(new String[] {
                RL_IMSI,                
                getSystemProperty("IMSI"), 
                getSystemProperty("imsi"), 
                getSystemProperty("phone.imsi"), 
                getSystemProperty("com.nokia.IMSI"), 
                getSystemProperty("com.nokia.imsi"), 
                getSystemProperty("com.nokia.mid.imsi"),
                getSystemProperty("com.sonyericsson.imsi"), 
                getSystemProperty("com.samsung.imsi"), 
                getSystemProperty("com.siemens.imsi"), 
                getSystemProperty("com.motorola.IMSI"), 
            });
    
            // Preference order is IMSI, then IMEI, then deviceId; if all are empty no PI token is
            // added and deviceHash stays null.
            String deviceIdentifier = StringUtils.firstNonEmpty(
                    new String[] {imsi, imei, deviceId});

            log("M.R.I: " + deviceIdentifier);

            if (!StringUtils.isEmpty(deviceIdentifier)) {
                int len = deviceIdentifier.length();
                // An odd length gets "a" appended before encoding, so a 15-character identifier
                // becomes 16 characters.
                if ((len % 2) != 0) {
                    // Pad to an even length.
                    deviceIdentifier += "a";
                }

                String id = deviceIdentifier;
                int half = id.length() / 2;
                id = id.substring(0, half) + id.substring(half, id.length());
                deviceIdentifier = (new Encoder()).encode(id);
                
                sbuf.append(' ').
                    append("PI/").
                    append(deviceIdentifier);
                
                deviceHash = deviceIdentifier;
            }
            
            // On first run it records the IMSI. On a later run with a different IMSI it clears
            // DEFAULT_USER, so the saved user is not logged in automatically, and stores the new
            // value.
            String lastImsi = Settings.get("LIMSI");
            
            if (StringUtils.isEmpty(lastImsi)) {
                if (!StringUtils.isEmpty(imsi))
                    Settings.put("LIMSI", imsi);
            }
            else if (!lastImsi.equals(imsi)){
                Settings.put("DEFAULT_USER", "");
                Settings.put("LIMSI", imsi);
            }              
        }
        catch (Exception e) {
            log("M.PI: " + e);
        }

        // Set this user agent
        userAgent = sbuf.toString();
        log("MUA: " + userAgent);


        
        messages.addElement("S2: " +
                (System.currentTimeMillis() - newStartTime));

        newStartTime = System.currentTimeMillis();
        // Sets the clock string at once so "$:CLOCK" isn't empty before the task first runs; the
        // task repeats every 30000 ms.
        clock = DateTimeUtil.formatTime(System.currentTimeMillis());
        timer.schedule(clockTask, 0, 30000);

        messages.addElement("S3: " +
                (System.currentTimeMillis() - newStartTime));

        
        newStartTime = System.currentTimeMillis();
        messages.addElement("S4: " +
                (System.currentTimeMillis() - newStartTime));

        newStartTime = System.currentTimeMillis();
        // Now that the logger exists, the buffered timings are written in order.
        for(int i=0; i<messages.size(); ++i) { 
            log((String)messages.elementAt(i));
        }
        log("S5: " +
                (System.currentTimeMillis() - newStartTime));

        newStartTime = System.currentTimeMillis();
        // The VOLUME setting defaults to "4"; a value that doesn't parse falls back to the last
        // index, volumeLevels.length - 1.
        volumeIndex = StringUtils.toInt(Settings.getOrDefault("VOLUME", "4"), 
                            10, volumeLevels.length - 1);

        MORANGE.instance.logger.log("SA: " +
                DateTimeUtil.formatDateTime(System.currentTimeMillis()));

        MORANGE.instance.logger.log("V: " +
                Localizer.buildInfo);
        
        log("S6: " +
                (System.currentTimeMillis() - newStartTime));
        
        newStartTime = System.currentTimeMillis();

        log("S7: " +
                (System.currentTimeMillis() - newStartTime));
        
        newStartTime = System.currentTimeMillis();
        // The saved hash is copied into memory only when both user and hash are non-empty, so
        // login() then uses them directly.
        String lastUser = Settings.get("DEFAULT_USER");

        autoLoginUser = lastUser;
        String password = Settings.get(new StringBuffer().append("PASSWORDMD5_").append(lastUser).toString());
        
        log("S8: " +
                (System.currentTimeMillis() - newStartTime));
        
        newStartTime = System.currentTimeMillis();
    
        if (!StringUtils.isEmpty(lastUser) && !StringUtils.isEmpty(password)) {
            MORANGE.instance.userName = lastUser;
            MORANGE.instance.password = password;
        }
        
        log("S9: " +
                (System.currentTimeMillis() - newStartTime));
        
        newStartTime = System.currentTimeMillis();
                        
        // Listeners are registered only after credentials are in memory.
        loadStartupData();
        
        log("S11: " +
                (System.currentTimeMillis() - newStartTime));

        newStartTime = System.currentTimeMillis();
        
        log("S12: " +
                (System.currentTimeMillis() - newStartTime));

        newStartTime = System.currentTimeMillis();
        // DefaultOffline=1 passes false, which makes a local login without connecting the session.
        login(!defaultOffline);
        
        log("S13: " +
                (System.currentTimeMillis() - newStartTime));

        newStartTime = System.currentTimeMillis();
        
        log("S14: " +
                (System.currentTimeMillis() - newStartTime));
    
        newStartTime = System.currentTimeMillis();

        log("S15: " +
                (System.currentTimeMillis() - newStartTime));

        newStartTime = System.currentTimeMillis();
        // Closes the settings batch opened near the start of run().
        Settings.commit();
        
        log("S16: " +
                (System.currentTimeMillis() - newStartTime));
        
        System.currentTimeMillis();
    }
    
    /**
     * Each call starts a new thread, so calling it twice runs two workers.
     */
    public static void startWorker() {
        new Thread(new Worker()).start();
    }

    /**
     * Marks the app suspended, reports capability 2 as false when in background mode, clears the
     * display and then tells the platform it has paused.
     */
    public void pauseApp() {
        setSuspended(true);
        if (inBackground)
            sendStatus((byte)2, false);
        
        display.setCurrent(null);
        
        notifyPaused();
    }

    /**
     * Handles only type 13, where item 0 is a flag byte and item 1 an interval in seconds.
     * Example: flags 3 with interval 60 sets background mode and sends (3, online) every 60000 ms.
     * The old task is always cancelled first, so flags 1 stops the periodic reports.
     */
    public final void handleMessage(Message message) {
    	byte tag = message.type;
        Vector data = message.items;
        if (tag == (byte)13) {
            byte flags = ((Byte)data.elementAt(0)).byteValue();
            int interval = 1000 * ((Integer)data.elementAt(1)).intValue();
            
            inBackground = (flags & 1) != 0;
            if (flagTask != null)
                flagTask.cancel();
            if ((flags & 2) != 0 && interval > 0) {
                flagTask = new TimerTask() {
                    public final void run() {
                        MORANGE.instance.sendStatus((byte)3, MORANGE.isOnline());
                    }
                };
                instance.timer.schedule(flagTask, interval, interval);                    
            }                
        }
    }

    /**
     * On plain MIDP the view answers; otherwise the platform callbacks decide.
     */
    public static boolean isOnline() {
        if (platform == null)
            return BaseView.instance.isOnline();
        else
            return platform.isOnline();
    }

    /**
     * Setting the current displayable again brings the app back to the screen; a view waiting to
     * resume is then resumed.
     */
    public final void refreshScreen() {
        display.setCurrent(display.getCurrent());
        if (BaseView.instance.isPending()) {
            BaseView.instance.resume();
        }
    }
    
    /**
     * Duplicates are ignored; shutdown calls the listeners in the order they were added.
     */
    public final void addLifecycleListener(LifecycleListener listIn) {
        synchronized(lifecycleListeners) {
            if (!lifecycleListeners.contains(listIn)) {
                lifecycleListeners.addElement(listIn);
            }
        }
    }
    
    /**
     * Shows a progress message before calling listeners in order. The progress is hidden again
     * only for a user-requested shutdown, since destroyApp exits straight after.
     */
    public final void shutdown(boolean userRequested) {
        BaseView.instance.current.showProgress(Localizer.get("Please wait") + "...");
        synchronized(lifecycleListeners) {
            for (int i=0; i<lifecycleListeners.size(); ++i) {
                LifecycleListener listener = (LifecycleListener)lifecycleListeners.elementAt(i);
                listener.onShutdown();
            }
        }
        if (userRequested) {
            BaseView.instance.current.hideProgress();
        }
    }

    /**
     * Order matters: the background status is sent while the session is still open, then listeners
     * shut down, the session closes, all record stores are closed and finally the platform is told
     * the app is gone.
     */
    public void destroyApp(boolean unconditional) {
        if (inBackground)
            sendStatus((byte)2, false);
        shutdown(false);

        shutdownSession();
        
        RecordStorage.close(RecordStore.listRecordStores(), false);
        
        notifyDestroyed();
    }

    /**
     * instance is set first because the property reads below go through it. Most JAD properties
     * are read here, and those kept set fields that later code uses.
     */
    public MORANGE() {
        if (started) {
            log("M.IS");
            return;
        }
        instance = this;
        loggedIn = false;
        userName = "";
        this.password = "";
        started = false;
        hasHashedPassword = !StringUtils.isEqual(instance.getAppProperty("HashedPassword"), "0");
        domain = getAppProperty("Domain");
        // A value "example.org" becomes "@example.org".
        if (!StringUtils.isEmpty(domain)) {
            domain = "@" + domain;
        }
        "1".equals(getAppProperty("PtrKeepEmail"));
        showPtr = getPropertyOrDefault("ShowPtr", "1").equals("1");
        keepAliveMs = StringUtils.toInt(super.getAppProperty("KeepAlive"), 10, 600000);
        getAppProperty("WAPPortalUrl");
        getAppProperty("WAPPortalText");
        getPropertyOrDefault("AddCredit", "0").equals("1");
        getPropertyOrDefault("ShowExp", "0").equals("1");
        getPropertyOrDefault("ShowStartHelp", "0").equals("1");
        getPropertyOrDefault("ShowStartRegLater", "1").equals("1");
        this.supportCamera = getPropertyOrDefault("SupportCamera", "1").equals("1");
        getAppProperty("VerTag");
        subVersion = getPropertyOrDefault("SubV", "");
        getPropertyOrDefault("UpgradeAccount", "1").equals("1");
        numericUsername = getPropertyOrDefault("NumericU", "0").equals("1");
        getPropertyOrDefault("Recommend", "1").equals("1");
        getAppProperty("BSU");
        getPropertyOrDefault("WapOnly", "0").equals("1");
        getPropertyOrDefault("InternetOnly", "0").equals("1");
        StringUtils.isEqual(getAppProperty("NoReg"), "1");
        StringUtils.isEqual(getAppProperty("NoAutoReg"), "1");
        getPropertyOrDefault("FullScreenSplash", "0").equals("1");
        getPropertyOrDefault("NoApps", "0").equals("1");
        getPropertyOrDefault("ForceAlertBanner", "0").equals("1");
        getPropertyOrDefault("ShowGoOffline", "0").equals("1");
        getPropertyOrDefault("HideDetailedSettings", "0").equals("1");
        getPropertyOrDefault("HideCameraSettings", "0").equals("1");
        getPropertyOrDefault("HideAudioSettings", "0").equals("1");
        enableHide = getPropertyOrDefault("EnableHide", "0").equals("1");
        defaultOffline = getPropertyOrDefault("DefaultOffline", "0").equals("1");
        getPropertyOrDefault("DoNotShowOffline", "0").equals("1");
        getPropertyOrDefault("DefaultUseProxy", "1").equals("1");
        noImageShadow = getPropertyOrDefault("NoImageShadow", "0").equals("1");
        getPropertyOrDefault("HideGoOnline", "0").equals("1");
        getPropertyOrDefault("NoConnectionTypeBeforeLogin", "0").equals("1");
        getPropertyOrDefault("NeedActivate", "0").equals("1");
        getPropertyOrDefault("ShowOnlineSettings", "1").equals("1");
        getAppProperty("VipUpgradeUrl");
        debug = getPropertyOrDefault("DEBUG", "0").equals("1");
        getPropertyOrDefault("DEBUGEX", "0").equals("1");
        saveImage = getPropertyOrDefault("SaveImage", "1").equals("1");
        usernamePrefix = getAppProperty("UsernamePrefix");
        getPropertyOrDefault("TransientBannerOnly", "0").equals("1");
        capBackNoRefresh = getPropertyOrDefault("CapBackNoRefresh", "0").equals("1");
        Integer.parseInt(getPropertyOrDefault("IconSizeFactor", "12"));
        bbForceDefaultApn = getPropertyOrDefault("BBForceDefaultApn", "0").equals("1");
        instance.getAppProperty("BBDefaultApn");
        instance.getAppProperty("BBDefaultApnUserName");
        instance.getAppProperty("BBDefaultApnPassword");
        instance.getAppProperty("BBDefaultApnName");
        instance.getAppProperty("BBBrowserApn");
        instance.getAppProperty("BBBrowserApnUserName");
        instance.getAppProperty("BBBrowserApnPassword");
        instance.getAppProperty("BBBrowserApnName");
        getPropertyOrDefault("ChatTabs", "1").equals("1");
        noExit = getPropertyOrDefault("NoExit", "0").equals("1");
        noMenuBar = getPropertyOrDefault("NoMenuBar", "0").equals("1");
        noLogout = getPropertyOrDefault("NoLogout", "0").equals("1");
        getPropertyOrDefault("LoginError", "1").equals("1");
        pushRegPort = getPropertyOrDefault("PushRegPort", "");
        // Used as the MIDlet class name when registering the SMS push connection.
        className = instance.getClass().getName();
        new PlatformCallbacks().setup();
        display = Display.getDisplay(this);
        session = new Session(this);
        // Sends type-13 status messages from the server to handleMessage.
        session.router.register((byte)13, this);
        updateListeners = new Vector();
        clockTask = new ClockTask();
        logger = null;
        timer = new Timer();
        // Makes this object the handler for "$" placeholders and "native" links, which
        // expandPlaceholder and handleAction deal with.
        Screen.register("$", this);
        Screen.register("native", this);
        platform = PlatformFactory.create();
        LocaleSetup localeSetup = null;
        try {
            // The locale setup class is looked up by name.
            localeSetup = (LocaleSetup)Class.forName("en").newInstance();
        }
        catch (Exception e) {}
        localeSetup.apply(BaseView.instance);
        // Reads lines such as "LangKeys=en,zh"; each recognised prefix is split on commas into the
        // keys, names or prompts array, and a later line with the same prefix replaces an earlier
        // one.
        Vector lines = FileNames.readLines("/langdef.txt");
        for (int i=0; i<lines.size(); ++i) {
            String line = (String)lines.elementAt(i);
            if (StringUtils.startsWith(line, "LangKeys=")) {
                langKeys = StringUtils.split(line.substring("LangKeys=".length()), ",");
            }
            else if (StringUtils.startsWith(line, "LangNames=")) {
                langNames = StringUtils.split(line.substring("LangNames=".length()), ",");
            }
            if (StringUtils.startsWith(line, "LangPrompts=")) {
                langPrompts = StringUtils.split(line.substring("LangPrompts=".length()), ",");
            }
        }
        // Shown first by run(); it draws the "Loading..." text and takes no keys.
        loadingScreen = new BaseView() {
            public String text = Localizer.get("Loading") + "...";

            public final boolean handleKey(int key) {
                return false;
            }

            public final void draw(Graphics graphics) {
                String label = text;
                Font font = Images.defaultFont;
                graphics.setColor(2236962);
                graphics.setFont(font);
                // Centers the text: a screen width of 240 and a text width of 60 give x = 90.
                graphics.drawString(label, (screenWidth - font.stringWidth(label)) / 2,
                        (screenHeight - font.getHeight()) / 2, 0);
            }

            public final void show() {
                super.show();
                // Clearing previous after show and close keeps back navigation from returning to
                // an earlier view.
                previous = null;
            }

            public final void close(byte reason) {
                super.close(reason);
                previous = null;
            }

            public final String backLabel() {
                return Localizer.get("Exit");
            }

            // Back on the loading screen exits the whole app.
            public final boolean onBack() {
                MORANGE.instance.destroyApp(true);
                return true;
            }
        };
    }

    /**
     * Each call creates a new AppStarter with this MIDlet; startPoint is where the single startup
     * thread is guarded.
     */
    public void startApp() {
        starter = new AppStarter(this);
    }
    
    public void onAppVisible() {
    }
        
    public final String expandPlaceholder(String command) {
        if (!StringUtils.startsWith(command,"$:"))
            return command;

        if ("$:VER".equals(command)) {
            return Localizer.version;
        }

        if ("$:AUTO_LOGIN".equals(command)) {
            if (StringUtils.matches(autoLoginUser, userName, true))
                return "\u2713";
            else
                return "";
        }

        if ("$:PHONE_MODEL".equals(command)) {
            return StringUtils.nonNull(
                    getSystemProperty("microedition.platform"));
        }

        if ("$:CLOCK".equals(command)) {
            return clock;
        }
        if ("$:VOLUME".equals(command)) {
            return volumeBars[volumeIndex];
        }
        if ("$:VIBRATION".equals(command)) {
            return vibrationOn ? "\u2713" : ""; // Checkbox
        }
        if ("$:AUDIO_ALERT".equals(command)) {
            return audioAlertOn ? "\u2713" : ""; // Checkbox
        }
        if ("$:FLASH_BACKLIGHT".equals(command)) {
            return flashOn ? "\u2713" : ""; // Checkbox
        }
        
        if ("$:BRING_TO_FOREGROUND".equals(command)) {
            return bringToFront ? "\u2713" : ""; // Checkbox
        }

        if ("$:CAMERA_RESOLUTION".equals(command)) {
            Camera camera = NameGenerator.getCamera();
            return camera == null ? "" : camera.label();
        }
    
        if ("$:FONT_SIZE".equals(command)) {
            return Localizer.translate(Settings.fontSizeNames[Images.fontSize]);
        }

        if ("$:IMAGE_QUALITY".equals(command)) {
            ImageQuality.load();
            return ImageQuality.label();
        }

        // Handled only when platform callbacks exist; on plain MIDP the token is left for other
        // handlers.
        if ("$:AUTO_RUN".equals(command)) {
            if (platform != null) {
                return autoRun ? "\u2713" : ""; // Checkbox
            }
            else 
                return command; // Otherwise, return the command as is, not handling this.
        }

        // Left unexpanded unless more than one language name exists; an index outside the names
        // falls back to "English".
        if ("$:LANG".equals(command)) {
            if (langNames == null || langNames.length <= 1)
                return command;

            if (langIndex >= 0 && langIndex < langNames.length)
                return langNames[langIndex];
            return "English";
        }

        // Return the command as is if it is not a recognized place holder.
        return command;
    }
   
    /**
     * "native:" links go to openUrl, and any exception is logged with true still returned. Strings
     * without "$:" return false. Every "$:" action, known or not, returns true, and a current
     * Screen is refreshed so its placeholders expand again.
     */
    public final boolean handleAction(String action) {
        if (StringUtils.startsWith(action, "native:")) {
            try {
                openUrl(action.substring("native:".length()));
            }
            catch (Exception e) {
                log("CM.OU: " + action + " " + e);
            }
            return true;
        }
        else if (!StringUtils.startsWith(action, "$:")) {
            return false;
        }
        BaseView ui = BaseView.instance.current;
        Screen screen = ui instanceof Screen ? (Screen)ui : null;
        
        if ("$:VER".equals(action)) {
                
        }
        else if ("$:AUTO_LOGIN".equals(action)) {
            // Toggles auto login: if it already names the current user it is cleared, otherwise it
            // becomes that user in lower case. It is saved as DEFAULT_USER, which login() and
            // run() read.
            autoLoginUser = StringUtils.matches(autoLoginUser, userName, true) ? "" :
                userName;
            
            if (!StringUtils.isEmpty(autoLoginUser)) {
                autoLoginUser = autoLoginUser.toLowerCase();
            }
            Settings.put("DEFAULT_USER", autoLoginUser);
        }
        else if ("$:PHONE_MODEL".equals(action)) {
        }

        else if ("$:CLOCK".equals(action)) {
            Selector menu = Settings.clockSelector();
            menu.setTag("$:CLOCK");
            menu.setListener(Settings.listener);
            menu.show();
        }
        else if ("$:VOLUME".equals(action)) {
            Selector menu = Settings.volumeSelector();
            menu.setTag("$:VOLUME");
            menu.setListener(Settings.listener);
            menu.show();
        }
        else if ("$:VIBRATION".equals(action)) {
            vibrationOn = !vibrationOn;
            Settings.put("ENABLE_VIBRATION", (vibrationOn ? "1" : "0"));
        }
        else if ("$:AUDIO_ALERT".equals(action)) {
            audioAlertOn = !audioAlertOn;
            Settings.put("ENABLE_AUDIO_ALERT", (audioAlertOn ? "1" : "0"));
        }
        else if ("$:FLASH_BACKLIGHT".equals(action)) {
            flashOn = !flashOn;
            Settings.put("FLASH_BACKLIGHT", (flashOn ? "1" : "0"));
        }
        else if ("$:BRING_TO_FOREGROUND".equals(action)) {
            bringToFront = !bringToFront;
            Settings.put("BRING_TO_FOREGROUND", (bringToFront ? "1" : "0"));
        }
        else if ("$:CAMERA_RESOLUTION".equals(action)) {
            Camera camera = NameGenerator.getCamera();
            if (camera == null) {
                BaseView.instance.current.showMessage(Localizer.get("Your device does not support this function."), 0);
            }
            else if (camera != null)
                camera.choose();
        }
        else if ("$:FONT_SIZE".equals(action)) {
            Selector menu = Settings.fontSizeSelector();
            menu.setTag("$:FONT_SIZE");
            menu.setListener(Settings.listener);
            menu.show();

        }
        else if ("$:IMAGE_QUALITY".equals(action)) {
            ImageQuality.load();
            Selector selector = ImageQuality.selector();
            selector.setTag("$:IMAGE_QUALITY");
            selector.setListener(Settings.listener);
            selector.show();
        }
        else if ("$:AUTO_RUN".equals(action)) {
            autoRun = !autoRun;
            Settings.put("AUTO_RUN", (autoRun ? "1" : "0"));
        }
        else if ("$:LANG".equals(action)) {
            // Unlike the startup menu, this one can be cancelled and uses a fresh lock, so nothing
            // waits on it.
            showLanguageMenu(true, new Object(), true);
        }

        if (screen != null)
            screen.refresh();
        return true; // Always return true
    }

    /**
     * MIDP platformRequest returns true when the MIDlet must exit before the request can be
     * handled, so the app is destroyed; on false, plain MIDP pauses instead. An exception shows an
     * unsupported-function message and returns false.
     */
    public static boolean openUrl(String url) {
        try {
            boolean r = instance.platformRequest(url);
            log("M.PR: " + url + " " + r);            
            if (r) {
                instance.destroyApp(true);
            }
            else if (platform == null)
                instance.pauseApp();
            log("M.PR1: " + MORANGE.isOnline());            
        
            return true;
        }
        catch (Exception e) {
            log("M._PR: " + e + " " + url);             
            BaseView.instance.current.showMessage(Localizer.get("Your device does not support this function."), 1);

            return false; // Does not support
        }        
    }

    /**
     * Public entry to applyLanguage; returns false when the index equals the current one.
     */
    public static boolean selectLanguage(int index) {
        return applyLanguage(index);
    }

}
