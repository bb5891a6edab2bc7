// Stands in for the Morange server: one client connection, its frames in and out.
import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class Client implements Runnable {

    public final MorangeServer server;
    /** The logged-in user (lower case); null before LOGIN. */
    public volatile String user;
    public volatile State.Account account;
    private final Socket socket;
    private final DataOutputStream out;

    Client(MorangeServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** Sends a frame (flags 0); a failed write closes the connection. */
    public void send(int service, String id, byte[] payload) {
        try {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            head.write(service);
            Wire.writeString(head, id);
            head.write(0);
            synchronized (out) {
                out.writeInt(head.size() + payload.length);
                head.writeTo(out);
                out.write(payload);
                out.flush();
            }
        } catch (IOException e) {
            close();
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                int n = in.readInt();
                if (n < 3 || n > (16 << 20)) throw new IOException("bad frame length " + n);
                ByteArrayInputStream f = new ByteArrayInputStream(Wire.readFully(in, n));
                int service = f.read();
                byte[] idBytes = Wire.readBlock(f);
                f.read(); // flags
                byte[] payload = Wire.readFully(f, f.available());
                server.dispatch(this, service, idBytes.length == 0 ? null : new String(idBytes, StandardCharsets.UTF_8), payload);
            }
        } catch (EOFException e) {
            // the client went away
        } catch (IOException e) {
            if (!socket.isClosed()) MorangeServer.log("connection of " + user + ": " + e);
        } finally {
            close();
            server.signedOff(this);
        }
    }
}
