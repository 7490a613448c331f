package unnamed;

/**
 * Exception whose message can include a position and a nested cause.
 * 
 *
 */
public final class PositionException extends Exception {

    public Throwable cause;

    public PositionException(String message, PositionSource coords,
            Throwable cause) {
        // Only non-null parts are joined. For example, "Lost", a position and cause X give "Lost
        // (position:…) caused by: X". If all are null, the message is empty.
        super(
                (message == null ? ""
                : message + " ") +
                (coords == null ? ""
                : "(position:" + coords.describePosition() + ") ") +
                (cause == null ? ""
                : "caused by: " + cause));
        this.cause = cause;
    }

    /**
     * For the case where the cause exists, this printStackTrace displays
     * information about both exceptions.
     */
    public final void printStackTrace() {
        if (cause == null) {
            super.printStackTrace();
        } else {
            // Locking System.err keeps the header line and the nested trace together when other
            // threads also synchronize on System.err.
            synchronized (System.err) {
                System.err.println(super.getMessage() + "; nested exception is:");
                cause.printStackTrace();
            }
        }
    }
}
