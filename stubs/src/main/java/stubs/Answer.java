/*
 * Holds one reply and writes it as an HTTP/1.1 head in ISO-8859-1, with Content-Length and
 * Connection: close, followed by the raw body.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** An HTTP response of the replacement server: status, content type and body. */
public final class Answer {

    public final int status;
    public final String contentType;
    public final byte[] body;

    public Answer(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** A text answer (UTF-8). */
    public Answer(int status, String text) {
        this(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** An XML answer (UTF-8). */
    public static Answer xml(String text) {
        return new Answer(200, "text/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void write(OutputStream out) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + reason() + "\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Connection: close\r\n");
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private String reason() {
        switch (status) {
        case 200: return "OK";
        case 400: return "Bad Request";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        default: return status < 400 ? "OK" : "Error";
        }
    }
}
