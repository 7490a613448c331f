package unnamed;

/**
 * A simple on/off flag that starts inactive.
 */
public final class Toggle {

	/**
	 * the toggle's state
	 */
	public boolean active;
	
	/**
	 * simply reset it
	 */
	public final void reset() {
		active = false;
	}
}
