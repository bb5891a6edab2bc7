import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.Test;

import unnamed.ChatScreen;
import unnamed.Component;
import unnamed.FriendsList;
import unnamed.ImageItem;
import unnamed.BaseView;
import unnamed.Softkeys;

/** A picture picked from the phone's file system reaches the friend; a received picture is saved to it. */
public class FilesTest {

    @SuppressWarnings("unchecked")
    @Test
    public void aPictureIsSentFromTheFileSystemAndAReceivedOneSaved() throws Exception {
        File home = Files.createTempDirectory("morange-files").toFile();
        File root = new File(home, ".microemulator/filesystem/c");
        root.mkdirs();
        File picture = new File(root, "pic.png");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", picture);
        System.setProperty("user.home", home.getPath());
        Phone.startAs("alice", "alice123");
        Peer bob = Peer.friend("bob", "bob123", "1001", "1002");
        FriendsList.getInstance().handleItemAction(FriendsTest.bobInList());
        Phone.waitFor(() -> Phone.view() instanceof ChatScreen, "the chat");
        ChatScreen chat = (ChatScreen) Phone.view();

        Phone.key(Softkeys.LEFT);
        Phone.choose("Send");
        Phone.choose("File");
        Phone.choose("c/");
        Phone.choose("pic.png");
        List<Object> sent;
        do {
            sent = bob.await(20, 64).items();
        } while ((Byte) sent.get(2) != 2);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), ((Map<Integer, byte[]>) sent.get(3)).get(0));

        Map<Integer, byte[]> fields = new TreeMap<>();
        fields.put(0, Files.readAllBytes(picture.toPath()));
        fields.put(1, Wire.int32((int) (System.currentTimeMillis() / 1000)));
        bob.send(20, null, Wire.message(64, 1, "pic2", (byte) 2, fields));
        ImageItem[] received = new ImageItem[1];
        Phone.waitFor(() -> {
            for (Object o : chat.items) {
                if (o instanceof ImageItem && ((ImageItem) o).getTag() != null && ((ImageItem) o).getTag().startsWith("CI_")) received[0] = (ImageItem) o;
            }
            return received[0] != null && received[0].thumb != null;
        }, "bob's picture in the chat");
        assertEquals(8, received[0].thumb.getWidth());
        chat.followItem(received[0]);
        Phone.command("Save Image");
        Phone.choose("c/");
        Phone.command("Save");
        Phone.waitFor(() -> BaseView.instance.message != null && BaseView.instance.message.startsWith("Saved at: "), "saved");
        File saved = new File(root, BaseView.instance.message.substring(BaseView.instance.message.lastIndexOf('/') + 1));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(saved.toPath()));
    }
}
