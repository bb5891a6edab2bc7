import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import unnamed.Component;
import unnamed.EventFeedScreen;
import unnamed.Post;
import unnamed.Screen;
import unnamed.Softkeys;
import unnamed.StyledTextField;

/** A post made by one user appears in a friend's feed; own posts keep newest-first order after an update. */
public class FeedTest {

    static boolean shows(String text) {
        return post(text) != null;
    }

    static Post post(String text) {
        EventFeedScreen feed = EventFeedScreen.getInstance();
        synchronized (feed.items) {
            for (Object o : feed.items) {
                Object data = ((Component) o).getData();
                if (data instanceof Post && text.equals(((Post) data).text)) return (Post) data;
            }
        }
        return null;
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
        StyledTextField compose = null;
        for (Object o : feed.items) {
            if (o instanceof StyledTextField) compose = (StyledTextField) o;
        }
        feed.setFocus(compose);
        Phone.key(Phone.FIRE);
        Phone.write("alice's news");
        Phone.waitFor(() -> shows("alice's news"), "alice's post in her feed");
        bob.await(30, 21);
        bob.send(30, null, Wire.message(5, 20));
        List<Object> page = bob.await(30, 5).items();
        List<?> newest = (List<?>) page.get(1 + (Integer) page.get(0));
        assertEquals("alice's news", newest.get(3));

        // Own posts keep newest-first order after one of them changes on the server (a like) and the feed is refreshed.
        for (String text : new String[] {"order test a", "order test b"}) {
            feed.setFocus(compose);
            Phone.key(Phone.FIRE);
            Phone.write(text);
            Phone.waitFor(() -> shows(text) && post(text).serial != 0, text + " taken by the server");
        }
        Post b = post("order test b");
        feed.setFocus(b.entry);
        Phone.key(Phone.FIRE);
        Phone.choose("Like");
        Phone.waitFor(() -> (b.record.getFlags((byte) 0) & 2) != 0, "the like answered");
        Phone.key(Softkeys.LEFT);
        Phone.choose("Refresh");
        Phone.waitFor(() -> post("order test b") != b, "the liked post from the server");
        assertTrue(feed.items.indexOf(post("order test b").entry) < feed.items.indexOf(post("order test a").entry));
    }
}
