import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ChatRoom;
import unnamed.Contact;
import unnamed.FriendsList;
import unnamed.Softkeys;

/** The friends list, friend management, adding a friend by PIN, presence; bob is a second user on the server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest {

    static Peer bob;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAs("alice", "alice123");
        bob = new Peer("bob", "bob123");
        bob.await(0, 1);
    }

    /** Friends list -> Options -> Add Friend -> Add by PIN, and the server's answer. */
    static void addByPin(String pin, String answer) {
        Phone.key(Softkeys.LEFT);
        Phone.choose("Add Friend");
        Phone.top();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.write(pin);
        Phone.message(answer);
    }

    static Contact bobInList() {
        FriendsList list = FriendsList.getInstance();
        synchronized (list.items) {
            for (Object o : list.items) {
                if (((Contact) o).getRawValue() instanceof ChatRoom && "Bob Jones".equals(((Contact) o).getName())) return (Contact) o;
            }
        }
        return null;
    }

    /** The friend that a 102 frame brings: [id, name, pin, status, options, blocked]. */
    static List<Object> friend(Peer.Frame frame) throws Exception {
        return Wire.readVector(new ByteArrayInputStream((byte[]) frame.items().get(0)));
    }

    @Test
    public void a_anUnknownPinIsAnswered() {
        addByPin("9999", "9999 is not a valid PIN");
        Phone.key(Softkeys.RIGHT);
    }

    @Test
    public void b_aRequestByPinMakesBothFriendsWhenAccepted() throws Exception {
        addByPin("1002", "Request has been sent to Bob Jones");
        Phone.key(Softkeys.RIGHT);
        bob.send(20, "accept", Wire.message(105, "1001"));
        Phone.waitFor(() -> bobInList() != null, "bob in alice's list");
        ChatRoom room = (ChatRoom) bobInList().getRawValue();
        assertTrue(room.isOnline());
        assertEquals("Alice Smith", friend(bob.await(20, 102)).get(1));
    }

    @Test
    public void c_aPresenceChangeReachesTheFriend() throws Exception {
        Phone.key(Softkeys.LEFT);
        Phone.choose("Manage Accounts");
        Phone.top();
        Phone.key(Phone.FIRE);
        Phone.choose("Busy");
        assertEquals((byte) 3, friend(bob.await(20, 102)).get(3));
    }

    @Test
    public void d_aDeletedFriendLeavesBothLists() throws Exception {
        FriendsList list = FriendsList.getInstance();
        Phone.key(Softkeys.RIGHT);
        list.show();
        list.selectItem(bobInList());
        Phone.key(Softkeys.LEFT);
        Phone.choose("Friend Actions");
        Phone.choose("Delete Friend");
        Phone.command("Yes");
        assertEquals(1, bob.await(20, 103).items().size());
        Phone.waitFor(() -> bobInList() == null, "bob gone from alice's list");
        assertNull(bobInList());
        Phone.key(Phone.DOWN);
        assertNotNull("the keys move the focus through the entries left", list.getCurrent());
    }
}
