import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import Main.MORANGE;
import unnamed.Softkeys;

/** The server's tag 13 after login sets background mode and the periodic online status that reaches the server; a pause sends the background status. */
public class BackgroundStatusTest {

    @Test
    public void theOnlineStatusComesAtTheServersInterval() throws Exception {
        Phone.start();
        Phone.server.statusInterval = 1;
        Phone.choose("English");
        Phone.login("alice", "alice123");
        Phone.waitFor(() -> Phone.server.statuses.containsKey("alice"), "alice's status at the server");
        assertEquals(Arrays.asList((byte) 3, (byte) 1), Phone.server.statuses.get("alice"));

        // An online report sent while a menu covers the screen does not hold back the background status of a pause.
        Phone.key(Softkeys.LEFT);
        Phone.waitFor(() -> Arrays.asList((byte) 3, (byte) 0).equals(Phone.server.statuses.get("alice")), "the report from the menu");
        MORANGE.instance.pauseApp();
        Phone.waitFor(() -> Arrays.asList((byte) 2, (byte) 0).equals(Phone.server.statuses.get("alice")), "the background status");
    }
}
