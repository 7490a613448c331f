package unnamed;

/**
 * Thrown for data in an unexpected format.
 */
public final class FormatException extends Exception {
	/**
	 * Constructor
	 * @param s The message to explain the exception.
	 */
	public FormatException(String s) {
		super(s);
	}
}
