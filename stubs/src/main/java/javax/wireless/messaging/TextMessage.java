// Stand-in for WMA (JSR-120) javax.wireless.messaging.TextMessage, which MicroEmulator lacks.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String text);

    String getPayloadText();
}
