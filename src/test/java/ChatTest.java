import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.MORANGE;
import unnamed.AckWaiter;
import unnamed.ChatMessage;
import unnamed.ChatRoom;
import unnamed.ChatScreen;
import unnamed.Component;
import unnamed.Contact;
import unnamed.ContactHeader;
import unnamed.FriendsList;
import unnamed.PendingTransfer;
import unnamed.Screen;
import unnamed.SessionController;
import unnamed.TextInputBox;

/** Chat between alice (the app) and bob (a second user on the server). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    static Peer bob;
    static ChatScreen chat;

    /** Alice and bob become friends, then alice opens the chat with bob. */
    @BeforeClass
    public static void start() throws Exception {
        Phone.startAs("alice", "alice123");
        bob = Peer.friend("bob", "bob123", "1001", "1002");
        Phone.waitFor(() -> FriendsTest.bobInList() != null, "bob in alice's list");
        FriendsList.getInstance().handleItemAction(FriendsTest.bobInList());
        Phone.waitFor(() -> Phone.view() instanceof ChatScreen, "the chat");
        chat = (ChatScreen) Phone.view();
    }

    /** Writes a text with the phone's editor and sends it; the message bob receives (typing marks skipped). */
    static List<Object> send(String text) throws Exception {
        Phone.key(Phone.FIRE);
        Phone.write(text);
        return textAtBob();
    }

    static List<Object> textAtBob() throws Exception {
        while (true) {
            List<Object> items = bob.await(20, 64).items();
            if ((Byte) items.get(2) == 0) return items;
        }
    }

    static ChatMessage last() {
        for (int i = chat.items.size() - 1; i >= 0; i--) {
            Object data = ((Component) chat.items.elementAt(i)).getData();
            if (data instanceof ChatMessage) return (ChatMessage) data;
        }
        return null;
    }

    @Test
    public void a_aTextReachesTheFriendAndShowsDeliveredWhenAcknowledged() throws Exception {
        List<Object> message = send("hello bob");
        @SuppressWarnings("unchecked")
        Map<Integer, byte[]> fields = (Map<Integer, byte[]>) message.get(3);
        assertEquals("hello bob", new String(fields.get(0), "UTF-8"));
        ChatMessage sent = last();
        assertEquals("hello bob", sent.text);
        bob.send(20, null, Wire.message(66, message.get(0), message.get(1), (byte) 0));
        Phone.waitFor(() -> sent.status == 3, "the message delivered");
    }

    @Test
    public void b_aMessageThatIsNeverAcknowledgedEndsFailed() throws Exception {
        send("are you there");
        ChatMessage sent = last();
        AckWaiter waiter = null;
        for (Object o : AckWaiter.waiters) {
            if (((AckWaiter) o).owner == sent) waiter = (AckWaiter) o;
        }
        waiter.run();
        assertEquals(last().id, textAtBob().get(1));
        waiter.run();
        assertEquals(4, sent.status);
        assertTrue(!AckWaiter.waiters.contains(waiter));
    }

    @Test
    public void c_aTextFromTheFriendShowsInTheChat() throws Exception {
        Map<Integer, byte[]> fields = new java.util.TreeMap<>();
        fields.put(0, "hi alice".getBytes("UTF-8"));
        fields.put(1, Wire.int32((int) (System.currentTimeMillis() / 1000)));
        bob.send(20, null, Wire.message(64, 1, "p1", (byte) 0, fields));
        Phone.waitFor(() -> last() != null && "hi alice".equals(last().text), "bob's text in the chat");
        Contact sender = last().sender;
        assertEquals("Bob Jones", sender.getName());
        assertEquals("p1", bob.await(20, 66).items().get(1));
    }

    @Test
    public void d_aPasteLongerThanTheSpaceLeftFillsTheEditor() {
        TextInputBox.clipboard = new String(new char[300]).replace('\0', 'a');
        Phone.key(Phone.FIRE);
        Phone.command("Paste");
        Phone.command("Paste");
        assertEquals(500, ((TextBox) Phone.current()).size());
        Phone.command("Cancel");
    }

    @Test
    public void e_theHistoryKeepsItsHeaderAndTrimsPastAPictureOnItsWay() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        ((ChatRoom) FriendsTest.bobInList().getRawValue()).getChat().sendPicture(png.toByteArray(), null);
        for (int i = 0; i < 520; i++) {
            chat.addMessage("Bob", "old " + i, null, null);
        }
        assertTrue(chat.items.size() <= 500);
        assertTrue(chat.items.elementAt(0) instanceof ContactHeader);
        boolean pending = false;
        for (Object o : chat.items) {
            pending |= ((Component) o).getData() instanceof PendingTransfer;
        }
        assertTrue("the picture on its way stays", pending);
    }

    @Test
    public void f_anUnacknowledgedNoticeSavedAtLogOutGoesAgainAfterTheNextLogIn() throws Exception {
        List<Object> before = new java.util.ArrayList<Object>(AckWaiter.waiters);
        Screen.openUrl("mohomepage:DoLogout");
        Phone.login("alice", "alice123");
        Phone.waitFor(() -> MORANGE.instance.session.state == 1, "logged in");
        SessionController.getInstance().refresh(); // as the first login after a restart
        AckWaiter loaded = null;
        for (Object o : AckWaiter.waiters) {
            if (!before.contains(o)) loaded = (AckWaiter) o;
        }
        assertEquals(65, loaded.tag);
        bob.received.clear();
        loaded.run();
        assertEquals(loaded.payload.elementAt(1), bob.await(20, 65).items().get(1));
    }
}
