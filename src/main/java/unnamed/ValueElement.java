package unnamed;

/**
 * A named value held as a string.
 */
public final class ValueElement extends Task {

	protected String value = "";



	public ValueElement(final String name) {
		super();
		this.name = name;
	}



	/**
	 * Gets the value as an int.
	 *
	 * @return The int value, or Integer.MAX_VALUE if it is not a number
	 */
	public final int getInt() {
		// Integer.MAX_VALUE marks a non-numeric value, so a stored MAX_VALUE looks the same as bad
		// text. After dispose the value is null, which also gives MAX_VALUE.
		try {
			return Integer.parseInt(this.value);
		} catch (final NumberFormatException x) {
			return Integer.MAX_VALUE;
		}
	}



	public final String getValue() {
		return this.value;
	}



	public final void dispose() {
		this.value = null;
		this.name = null;
	}
}
