import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import Main.MORANGE;
import unnamed.FriendsList;
import unnamed.BaseView;
import unnamed.LoginScreen;
import unnamed.Screen;

/**
 * Test harness: the stubs/ server in-process, and Morange started in MicroEmulator's headless host as a user
 * runs it, driven through the host's keys and commands.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public static MorangeServer server;
    /** The JAD the app runs with, and whether its record stores are files under user.home (kept over a restart). */
    public static File jad;
    public static boolean rmsInFiles;

    /** Starts the server and the app with the JAD's properties plus extra "Key: value" lines; the app's first screen waits. */
    public static void start(String... extra) throws Exception {
        server = new MorangeServer(State.load("stubs/accounts.txt")).start(0, 0);
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(new File("morange.jad").toPath())) {
            if (line.startsWith("ServerPort:")) line = "ServerPort: " + server.port;
            if (line.startsWith("WebPort:")) line = "WebPort: " + server.webPort;
            if (!line.startsWith("PushRegPort:")) text.append(line).append('\n');
        }
        for (String line : extra) text.append(line).append('\n');
        jad = File.createTempFile("morange", ".jad");
        Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
        run(jad.getPath());
    }

    static void run(String jad) {
        String[] args = {"--rms", rmsInFiles ? "file" : "memory", "--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader",
            "system", "--propertiesjad", jad, "Main.MORANGE"};
        new Thread(() -> org.microemu.app.Headless.main(args)).start();
        waitFor(() -> MORANGE.instance != null && current() != null, "the first screen");
    }

    /** A second start of the app (another JVM) on the record stores under user.home: prints what it started with. */
    public static void main(String[] args) {
        rmsInFiles = true;
        run(args[0]);
        waitFor(() -> MORANGE.instance.session.state == 1, "the saved user logged in");
        System.out.println("vibration=" + MORANGE.vibrationOn + " lang=" + MORANGE.currentLanguage() + " user=" + MORANGE.instance.userName);
        System.exit(0);
    }

    /** On the login screen: writes user and password into their fields and presses Login, with the phone's keys. */
    public static void login(String user, String password) {
        waitFor(() -> view() instanceof LoginScreen && current() == BaseView.instance.canvas, "the login screen");
        top();
        key(FIRE);
        write(user);
        key(FIRE);
        write(password);
        key(DOWN);
        key(DOWN);
        key(FIRE);
    }

    /** Moves the focus to the first item of the screen on show, with the up and down keys. */
    public static void top() {
        Screen screen = (Screen) view();
        for (int i = screen.items.size(); i > 0; i--) {
            key(UP);
        }
        if (screen.getCurrent() == null) {
            key(DOWN);
        }
    }

    /** Starts for the first time in English and logs in. */
    public static void startAs(String user, String password) throws Exception {
        start();
        choose("English");
        login(user, password);
        waitFor(() -> MORANGE.instance.session.state == 1 && view() instanceof FriendsList, "the Friends tab online");
    }

    /** Waits until the app shows this message over its screen. */
    public static void message(String text) {
        long end = System.currentTimeMillis() + 15000;
        while (!text.equals(BaseView.instance.message)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("expected message: " + text + ", shown: " + BaseView.instance.message);
            pause(100);
        }
        BaseView.instance.message = null;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MORANGE.instance).getDisplayAccess();
    }

    public static Displayable current() {
        MORANGE app = MORANGE.instance;
        return app == null || app.display == null ? null : app.display.getCurrent();
    }

    /** The view of the host, once it is the shown one. */
    public static Object view() {
        return BaseView.instance.current;
    }

    /** Presses a key of the phone (Canvas key codes; Softkeys.LEFT/RIGHT for the soft keys). */
    public static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        pause(150);
    }

    /** Chooses an entry of the list on show, by its text. */
    public static void choose(String text) {
        waitFor(() -> current() instanceof List && index((List) current(), text) >= 0, "a list with " + text);
        List list = (List) current();
        list.setSelectedIndex(index(list, text), true);
        display().commandAction(List.SELECT_COMMAND, list);
        pause(300);
    }

    static int index(List list, String text) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) return i;
        }
        return -1;
    }

    /** Writes a text into the phone's editor on show and presses its OK (its first command). */
    public static void write(String text) {
        waitFor(() -> current() instanceof TextBox, "the text editor");
        ((TextBox) current()).setString(text);
        command(null);
    }

    /** Presses the command with this label on the displayable on show, once it shows one (null: its first command). */
    public static void command(String label) {
        Command[] found = new Command[1];
        Displayable[] on = new Displayable[1];
        waitFor(() -> {
            on[0] = current();
            try {
                Method m = Displayable.class.getDeclaredMethod("getCommands");
                m.setAccessible(true);
                for (Object o : (Vector<?>) m.invoke(on[0])) {
                    if (label == null || label.equals(((Command) o).getLabel())) {
                        found[0] = (Command) o;
                        return true;
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return false;
        }, "the command " + label);
        display().commandAction(found[0], on[0]);
        pause(300);
    }

    public static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            pause(100);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
