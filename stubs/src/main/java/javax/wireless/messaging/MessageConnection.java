// Stand-in for WMA (JSR-120) javax.wireless.messaging.MessageConnection, which MicroEmulator
// lacks; Connector.open("sms://...") gives one (org.microemu.cldc.sms.Connection).
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * JSR-120 also declares BINARY_MESSAGE, receive() and a message listener.
 */
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
