package unnamed;

/**
 * This class models a message from a buddy.
 * 
 *
 */
public final class LogRecord {

    /**
     * The sender's nick.
     */
    public String senderNick;
    /**
     * The sender's username.
     */
    public String senderUsername;
    /**
     * The timestamp.
     */
    public long timestamp;
    /**
     * The message text.
     */
    public String text;

    /**
     * Appends a new line to the message text.
     * 
     * @param line the new line to append
     */
    public final void appendLine(String line) {
        // The first line is stored without a separator, so the text never starts with a newline.
        if (text == null) {
            text = line;
        } else {
            text += "\n" + line;
        }
    }


    /**
     * Returns a short tag identifying the record's sender username and nick.
     * 
     * @return a String
     */
    public final String toString() {
        // For example, nick "Bob", username "bob" and timestamp 5 give "[Bob <bob> (5)]". Null
        // fields print as "null".
        return "[" + senderNick + " <" + senderUsername + "> (" + timestamp + ")]";
    }
}
