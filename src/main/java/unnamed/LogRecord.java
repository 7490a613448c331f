package unnamed;

/**
 * This class models a log record.
 * 
 *
 */
public final class LogRecord {

    /**
     * The log category.
     */
    public String category;
    /**
     * The source of the record.
     */
    public String source;
    /**
     * The timestamp.
     */
    public long timestamp;
    /**
     * The record string.
     */
    public String log;

    /**
     * Appends a new line to this logging string.
     * 
     * @param line the new line to append
     */
    public final void appendLine(String line) {
        // The first line is stored without a separator, so the log never starts with a newline.
        if (log == null) {
            log = line;
        } else {
            log += "\n" + line;
        }
    }


    /**
     * Returns a short tag identifying the record's source and category.
     * 
     * @return a String
     */
    public final String toString() {
        // For example, category "net", source "gps" and timestamp 5 give "[net <gps> (5)]". Null
        // fields print as "null".
        return "[" + category + " <" + source + "> (" + timestamp + ")]";
    }
}
