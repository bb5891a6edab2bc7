import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;

import org.junit.Test;

/** With PushRegPort in the JAD, a text message sent to that port reaches Morange (its server-text log line). */
public class SmsPushTest {

    @Test
    public void aTextMessageToThePushPortReachesMorange() throws Exception {
        int port;
        try (DatagramSocket free = new DatagramSocket()) {
            port = free.getLocalPort();
        }
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            Phone.start("PushRegPort: " + port);
            Phone.waitFor(() -> log.toString().contains("M.PRI1: "), "the push port registered");
            Phone.pause(500);
            org.microemu.cldc.sms.Connection.main(new String[] {"send", String.valueOf(port), "hello sms", "+15550123"});
            Phone.waitFor(() -> log.toString().contains("M.OTSR: hello sms sms://+15550123"), "the message in Morange's log");
        } finally {
            System.setOut(console);
        }
    }
}
