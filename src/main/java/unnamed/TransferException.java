package unnamed;

/**
 * Thrown when a transfer cannot be completed.
 */
public final class TransferException extends Exception {
	/**
	 * Constructor
	 * @param s The message to explain the exception.
	 */
	public TransferException(String s) {
		super(s);
	}
}
