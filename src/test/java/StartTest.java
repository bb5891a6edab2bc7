import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.LoginRequest;

/** The first start shows the language menu of langdef.txt, then the login screen. */
public class StartTest {

    @Test
    public void firstStartAsksTheLanguageThenShowsTheLogin() throws Exception {
        Phone.start();
        Phone.choose("Español");
        Phone.waitFor(() -> Phone.view() instanceof LoginRequest, "the login screen");
        assertTrue(((LoginRequest) Phone.view()).backLabel().equals("Salir"));
    }
}
