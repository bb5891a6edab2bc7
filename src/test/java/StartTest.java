import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.LoginScreen;

/** The first start shows the language menu of langdef.txt, then the login screen. */
public class StartTest {

    @Test
    public void firstStartAsksTheLanguageThenShowsTheLogin() throws Exception {
        Phone.start();
        Phone.choose("Español");
        Phone.waitFor(() -> Phone.view() instanceof LoginScreen, "the login screen");
        assertTrue(((LoginScreen) Phone.view()).backLabel().equals("Salir"));
    }
}
