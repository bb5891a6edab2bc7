import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import unnamed.Component;
import unnamed.EventFeedScreen;
import unnamed.Post;
import unnamed.Screen;
import unnamed.StyledTextField;

/** J11: a post made by one user appears in a friend's feed. */
public class FeedTest {

    static boolean shows(String text) {
        EventFeedScreen feed = EventFeedScreen.getInstance();
        synchronized (feed.items) {
            for (Object o : feed.items) {
                Object data = ((Component) o).getData();
                if (data instanceof Post && text.equals(((Post) data).text)) return true;
            }
        }
        return false;
    }

    @Test
    public void aPostOfAFriendShowsInTheFeedAndOwnPostsReachTheFriend() throws Exception {
        Phone.startAs("alice", "alice123");
        Peer bob = Peer.friend("bob", "bob123", "1001", "1002");
        bob.send(30, "post", Wire.message(11, "bob's news"));
        assertEquals((byte) 0, bob.await(30, 11).items().get(0));
        Screen.openUrl("moeventfeed:ShowMain");
        Phone.waitFor(() -> shows("bob's news"), "bob's post in alice's feed");

        EventFeedScreen feed = EventFeedScreen.getInstance();
        for (Object o : feed.items) {
            if (o instanceof StyledTextField) feed.setFocus((StyledTextField) o);
        }
        Phone.key(Phone.FIRE);
        Phone.write("alice's news");
        Phone.waitFor(() -> shows("alice's news"), "alice's post in her feed");
        bob.await(30, 21);
        bob.send(30, null, Wire.message(5, 20));
        List<Object> page = bob.await(30, 5).items();
        List<?> newest = (List<?>) page.get(1 + (Integer) page.get(0));
        assertEquals("alice's news", newest.get(3));
    }
}
