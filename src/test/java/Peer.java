import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

/** Test harness: a second user on the stubs/ server, speaking the socket framing of Session. */
public final class Peer {

    /** A frame received: its service, id and payload (type byte first). */
    public static final class Frame {
        public int service;
        public String id;
        public byte[] payload;

        public int type() {
            return payload.length == 0 ? -1 : payload[0] & 255;
        }

        public List<Object> items() throws IOException {
            return Wire.items(payload);
        }
    }

    private final Socket socket;
    private final DataOutputStream out;
    public final Vector<Frame> received = new Vector<>();

    /** Connects and logs in; the login answer's code is the first frame received. */
    public Peer(String user, String password) throws IOException {
        socket = new Socket("127.0.0.1", Phone.server.port);
        out = new DataOutputStream(socket.getOutputStream());
        ByteArrayOutputStream login = new ByteArrayOutputStream();
        login.write(1);
        Wire.writeString(login, user);
        Wire.writeString(login, Wire.md5(password));
        Wire.writeString(login, "test");
        send(0, null, login.toByteArray());
        Thread reader = new Thread(this::read);
        reader.setDaemon(true);
        reader.start();
    }

    /** A second user who becomes the app user's friend: he asks by her PIN, the app asks back by his (as Add by PIN does). */
    public static Peer friend(String user, String password, String appUserPin, String pin) throws Exception {
        Peer peer = new Peer(user, password);
        peer.await(0, 1);
        peer.send(20, "ask", Wire.message(105, appUserPin));
        peer.await(20, 105);
        unnamed.SessionController.getInstance().addContactByPin(pin);
        peer.await(20, 102);
        return peer;
    }

    public void send(int service, String id, byte[] payload) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(service);
        Wire.writeString(head, id == null ? "" : id);
        head.write(0);
        synchronized (out) {
            out.writeInt(head.size() + payload.length);
            head.writeTo(out);
            out.write(payload);
            out.flush();
        }
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                ByteArrayInputStream f = new ByteArrayInputStream(Wire.readFully(in, in.readInt()));
                Frame frame = new Frame();
                frame.service = f.read();
                frame.id = Wire.str(Wire.readBlock(f));
                f.read();
                frame.payload = Wire.readFully(f, f.available());
                received.add(frame);
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Waits for a frame of a service and type that has not been taken yet, and takes it. */
    public Frame await(int service, int type) {
        Frame[] found = new Frame[1];
        Phone.waitFor(() -> {
            synchronized (received) {
                for (Frame f : received) {
                    if (f.service == service && f.type() == type) {
                        found[0] = f;
                        received.remove(f);
                        return true;
                    }
                }
            }
            return false;
        }, "frame " + service + "/" + type);
        return found[0];
    }

    public void close() throws IOException {
        socket.close();
    }
}
