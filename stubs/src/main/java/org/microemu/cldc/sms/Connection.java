// Stand-in for the SMS side of WMA (JSR-120), which MicroEmulator lacks: MicroEmulator's Connector
// opens "sms://<number>" through this class. A sent text message is not sent anywhere; it is
// printed on the console and, when the system property sms.file names a file, appended to it
// as one line "<time> sms://<number> <text>".
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        // Only "text" is accepted here; JSR-120 also accepts binary messages.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("message type " + type);
        }
        return new TextMessage() {
            private String text;

            public void setPayloadText(String text) {
                this.text = text;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public void send(Message message) throws IOException {
        if (address == null) {
            throw new IOException("connection closed");
        }
        String line = new Date() + " " + address + " " + ((TextMessage) message).getPayloadText();
        System.out.println("SMS sent: " + line);
        String file = System.getProperty("sms.file");
        if (file != null && file.length() > 0) {
            Writer out = new FileWriter(file, true);
            try {
                out.write(line + System.getProperty("line.separator"));
            } finally {
                out.close();
            }
        }
    }

    public void close() {
        address = null;
    }
}
