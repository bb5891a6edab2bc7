import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import Main.MORANGE;
import unnamed.Listener;
import unnamed.SmsReceiver;

/** The JSR-120 SMS receiver: reads the text messages of sms://:port on its own thread and passes them on. */
public final class id implements SmsReceiver, Runnable {

    private MessageConnection connection;
    private Listener listener;

    public void listen(String port, Listener l) {
        if (connection != null) {
            return;
        }
        try {
            connection = (MessageConnection) Connector.open("sms://:" + port);
            listener = l;
            new Thread(this).start();
        } catch (Exception e) {
            MORANGE.log("ID.L: " + e);
        }
    }

    public void run() {
        while (true) {
            try {
                Message m = connection.receive();
                if (m instanceof TextMessage) {
                    listener.logServerText(((TextMessage) m).getPayloadText(), m.getAddress());
                }
            } catch (Exception e) {
                MORANGE.log("ID.R: " + e);
                try {
                    connection.close();
                } catch (Exception e2) {
                }
                connection = null;
                return;
            }
        }
    }
}
