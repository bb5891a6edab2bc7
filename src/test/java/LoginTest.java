import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import Main.MORANGE;
import unnamed.ButtonBar;
import unnamed.FormPage;
import unnamed.FriendsList;
import unnamed.HomePage;
import unnamed.LoginScreen;
import unnamed.Screen;
import unnamed.Settings;
import unnamed.Softkeys;

/** Log in and out, and the home page drawn from the server's answer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.choose("English");
    }

    @Test
    public void a_anEmptyPasswordIsRefused() {
        Phone.login("alice", "");
        Phone.message("Please enter your user name and password.");
    }

    @Test
    public void b_aWrongPasswordIsReported() {
        Phone.login("alice", "nope");
        Phone.message("Login failed: wrong username or password");
        Phone.waitFor(() -> Phone.view() instanceof LoginScreen, "the login screen again");
        assertEquals(null, Settings.get("PASSWORDMD5_alice"));
    }

    @Test
    public void c_theRightPasswordReachesTheHomeTabsOnlineAndIsSaved() {
        Phone.login("alice", "alice123");
        Phone.waitFor(() -> MORANGE.instance.session.state == 1 && Phone.view() instanceof FriendsList, "the Friends tab");
        FormPage home = HomePage.getInstance().section.page;
        ButtonBar tabs = home.getButtonBar();
        assertEquals(4, tabs.buttons.size());
        assertEquals("alice", Settings.get("DEFAULT_USER"));
        assertEquals(Wire.md5("alice123"), Settings.get("PASSWORDMD5_alice"));
    }

    @Test
    public void d_theLoginLinkWithoutAQueryChangesNothing() {
        assertTrue(Screen.openUrl("mohomepage:DoLogin"));
        assertTrue(MORANGE.instance.loggedIn && MORANGE.instance.session.state == 1);
    }

    @Test
    public void e_logOutReturnsToTheLoginScreen() {
        Screen.openUrl("mohomepage:DoLogout");
        Phone.waitFor(() -> Phone.view() instanceof LoginScreen, "the login screen");
        assertTrue(!MORANGE.instance.loggedIn && MORANGE.instance.session.state != 1);
    }

    @Test
    public void f_exitInTheMenuOfTheSettingsTabClosesTheApp() {
        Phone.login("alice", "alice123");
        Phone.waitFor(() -> Phone.server.online.containsKey("alice") && Phone.view() instanceof FriendsList, "the Friends tab");
        Phone.key(Phone.LEFT);
        Phone.waitFor(() -> Phone.view() instanceof FormPage, "the Settings tab");
        Phone.key(Softkeys.LEFT);
        Phone.choose("Exit");
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != MORANGE.instance && !Phone.server.online.containsKey("alice"),
                "the app closed and alice signed out");
    }
}
