import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ActionCommand;
import unnamed.Attributes;
import unnamed.Buddy;
import unnamed.ChatRoom;
import unnamed.Contact;
import unnamed.FieldSet;
import unnamed.FileNames;
import unnamed.Message;

/** The byte rules that the client and the server share (FileNames on the client, stubs/Wire on the server), read and written by the app's own classes. */
public class WireTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void lengthsBelow128TakeOneByteAndLongerOnesCountTheirBytes() throws Exception {
        int[] lengths = {0, 127, 128, 300, 70000};
        byte[][] expected = {{0}, {127}, {(byte) 0x81, (byte) 128}, {(byte) 0x82, 1, 44}, {(byte) 0x83, 1, 17, 112}};
        for (int i = 0; i < lengths.length; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileNames.writeLength(out, lengths[i]);
            assertArrayEquals(expected[i], out.toByteArray());
            assertEquals(lengths[i], FileNames.readCount(new ByteArrayInputStream(out.toByteArray())));
        }
    }

    @Test
    public void aSavedAccountIsReadBackWithItsFlags() throws Exception {
        Contact profile = new Contact();
        profile.setValue((byte) 0, "alice");
        profile.setValue((byte) 0, 0x1234);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Buddy(profile).save(out);
        Buddy read = new Buddy(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("alice", read.profile.getString((byte) 0));
        assertEquals(0x1234, read.profile.getInt((byte) 0));
    }

    @Test
    public void typedValuesKeepTheirTypesAndFieldSetsTheirFields() throws Exception {
        Vector v = new Vector();
        v.addElement(new Integer(7));
        v.addElement("packet");
        v.addElement(new Byte((byte) 5));
        v.addElement(new FieldSet(new byte[] {0, 1}, new Object[] {"hi".getBytes("UTF-8"), FileNames.fromInt(99)}));
        v.addElement(null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileNames.writeVector(out, v);
        Vector read = new Vector();
        FileNames.readVector(new ByteArrayInputStream(out.toByteArray()), read);
        assertEquals(new Integer(7), read.elementAt(0));
        assertEquals("packet", read.elementAt(1));
        assertEquals(new Byte((byte) 5), read.elementAt(2));
        assertEquals("hi", new String(((Attributes) read.elementAt(3)).getBytes(0), "UTF-8"));
        assertEquals(99, FileNames.readInt(((Attributes) read.elementAt(3)).getBytes(1)));
        assertEquals(null, read.elementAt(4));
    }

    @Test
    public void theServersFriendsAndMenuBecomeClientObjects() throws Exception {
        ByteArrayOutputStream room = new ByteArrayOutputStream();
        Wire.writeVector(room, java.util.Arrays.asList(2, "Bob Jones", "1002", (byte) 3, (byte) 0, false));
        Message friends = new Message().readFrom(new ByteArrayInputStream(Wire.message(102, room.toByteArray())));
        ChatRoom bob = (ChatRoom) friends.items.elementAt(0);
        assertEquals("Bob Jones", bob.getName());
        assertEquals(3, bob.getStatusCode());
        assertEquals(true, bob.isOnline());
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        bob.writeTo(again);
        assertArrayEquals(room.toByteArray(), again.toByteArray());

        Message menu = new Message().readFrom(new ByteArrayInputStream(Wire.message(111, "Find Friends", "moapp:find", "Chat Rooms", "mochatroom:ShowRooms")));
        assertEquals(2, menu.items.size());
        ActionCommand rooms = (ActionCommand) menu.items.elementAt(1);
        assertEquals("Chat Rooms", rooms.getLabel());
        assertEquals("mochatroom:ShowRooms", rooms.tag);
    }
}
