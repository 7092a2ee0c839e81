/*
 * An int value exposed through Indexed, with type tag 1 and its decimal text as the string form.
 */
package unnamed;

public final class IntValue implements Indexed {

	protected IntValue(int i) {
		value = i;
	}

	public final int intValue() {
		return value;
	}

	public final String stringValue() {
		return String.valueOf(value);
	}

	public final int valueType() {
		return 1;
	}

	private int value;
}
