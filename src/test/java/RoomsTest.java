import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.RoomMember;
import unnamed.RoomMembersList;
import unnamed.Softkeys;

/** A chat room's member list fills from the server. */
public class RoomsTest {

    @Test
    public void aRoomsMemberListFillsFromTheServer() throws Exception {
        Phone.startAs("alice", "alice123");
        Peer bob = new Peer("bob", "bob123");
        bob.await(0, 1);
        bob.send(50, "join", Wire.message(11, 2));
        bob.await(50, 11);
        Phone.key(Softkeys.LEFT);
        Phone.choose("Chat Rooms");
        Phone.choose("Music (1)");
        Phone.waitFor(() -> Phone.view() instanceof RoomMembersList && ((RoomMembersList) Phone.view()).items.size() == 2, "the members of Music");
        RoomMembersList list = (RoomMembersList) Phone.view();
        assertEquals("Music", list.getTitle());
        RoomMember member = (RoomMember) list.items.elementAt(0);
        RoomMember other = "bob".equals(member.getString((byte) 0)) ? member : (RoomMember) list.items.elementAt(1);
        assertEquals("bob", other.getString((byte) 0));
        assertTrue(!other.actions.isEmpty());
    }
}
