import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** J14: the server's tag 13 after login sets background mode and the periodic online status that reaches the server. */
public class BackgroundStatusTest {

    @Test
    public void theOnlineStatusComesAtTheServersInterval() throws Exception {
        Phone.start();
        Phone.server.statusInterval = 1;
        Phone.choose("English");
        Phone.login("alice", "alice123");
        Phone.waitFor(() -> Phone.server.statuses.containsKey("alice"), "alice's status at the server");
        assertEquals(Arrays.asList((byte) 3, (byte) 1), Phone.server.statuses.get("alice"));
    }
}
