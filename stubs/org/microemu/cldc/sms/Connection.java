// Stand-in for the JSR-120 "sms" protocol of a phone: MicroEmulator's Connector opens "sms://:<port>" with this class
// (it looks up org.microemu.cldc.<scheme>.Connection). SMS travel as UDP datagrams on 127.0.0.1:<port>, UTF-8 text.
// Send one: java -cp target/classes org.microemu.cldc.sms.Connection send <port> <text> [from number]
package org.microemu.cldc.sms;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private DatagramSocket socket;

    /** name: "sms://:<port>" (server mode: receive on the port). */
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        int port = Integer.parseInt(name.substring(name.lastIndexOf(':') + 1));
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        return this;
    }

    /** Waits for the next datagram: "from\ntext" (without a from line, the sender's UDP address is the from). */
    public Message receive() throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[65507], 65507);
        socket.receive(p);
        String data = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
        int nl = data.indexOf('\n');
        final String from = "sms://" + (nl >= 0 ? data.substring(0, nl) : p.getAddress().getHostAddress() + ":" + p.getPort());
        final String text = nl >= 0 ? data.substring(nl + 1) : data;
        return new TextMessage() {
            public String getAddress() { return from; }
            public String getPayloadText() { return text; }
        };
    }

    public void close() {
        if (socket != null) socket.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3 || !"send".equals(args[0])) {
            System.err.println("usage: Connection send <port> <text> [from]");
            System.exit(2);
        }
        String data = (args.length > 3 ? args[3] : "+15550100") + "\n" + args[2];
        byte[] b = data.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])));
        }
    }
}
