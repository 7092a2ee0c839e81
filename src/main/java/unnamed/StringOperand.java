package unnamed;

/**
 * An operand that encapsulates a String. The String has value "true" if it is
 * not empty or null.
 */
public final class StringOperand implements Indexed {

	private String text;



	/**
	 * Returns 1 if string is not null or empty. Returns 0 otherwise.
	 *
	 * @return The index value
	 */
	public final int intValue() {
		if ((this.text != null) && !this.text.equals("")) {
			return 1;
		}
		return 0;
	}



	public final String stringValue() {
		return this.text;
	}



	/**
	 * Type code 2 marks a string operand. intValue gives 0 for null or "" and 1 for any other
	 * text, even "0".
	 */
	public final int valueType() {
		return 2;
	}



	protected StringOperand(final String text) {
		this.text = text;
	}
}
