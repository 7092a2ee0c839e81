/*
 * Relational node of a formula. split cuts the text at splitIndex into two parsed operands,
 * skipping the operator characters. evaluate compares those operands and returns 1 or 0. Codes 15
 * to 20 mean less, greater, equal, not equal, less-or-equal and greater-or-equal.
 */
package unnamed;

public final class Comparison extends BinaryOperation {
	protected Comparison(int splitIndex, int opType) {
		super(splitIndex, opType);
	}

	public final Indexed[] split(String expr) {

		Indexed[] res = new Indexed[2];
		// Codes 18, 19 and 20 have two-character operators; e.g. "a<=b" with splitIndex 1 yields
		// "a" and "b".
		int skip = opType == 18 || opType == 20 || opType == 19 ? 2 : 1;

		res[0] = Formula.parse(expr.substring(0, splitIndex), true);
		res[1] = Formula.parse(expr.substring(splitIndex + skip), true);

		return res;
	}

	public final int evaluate(Indexed[] parts) {
		boolean rc = false;
		try {
			// If either side is string-typed, both are compared as strings by compareTo order;
			// otherwise as ints.
			if (parts[0].valueType() == 2 || parts[1].valueType() == 2) {
				switch (opType) {
				case 15: {
					rc = parts[0].stringValue().compareTo(parts[1].stringValue()) < 0;
					break;
				}
				case 16: {
					rc = parts[0].stringValue().compareTo(parts[1].stringValue()) > 0;
					break;
				}
				case 17: {
					rc = parts[0].stringValue().equals(parts[1].stringValue());
					break;
				}
				case 18: {
					rc = !parts[0].stringValue().equals(parts[1].stringValue());
					break;
				}
				case 19: {
					rc = parts[0].stringValue().compareTo(parts[1].stringValue()) <= 0;
					break;
				}
				case 20: {
					rc = parts[0].stringValue().compareTo(parts[1].stringValue()) >= 0;
					break;
				}
				default:
					throw new RuntimeException("Unknown type: " + opType);
				}
			}
			else {
				switch (opType) {
				case 15: {
					rc = parts[0].intValue() < parts[1].intValue();
					break;
				}
				case 16: {
					rc = parts[0].intValue() > parts[1].intValue();
					break;
				}
				case 17: {
					rc = parts[0].intValue() == parts[1].intValue();
					break;
				}
				case 18: {
					rc = parts[0].intValue() != parts[1].intValue();
					break;
				}
				case 19: {
					rc = parts[0].intValue() <= parts[1].intValue();
					break;
				}
				case 20: {
					rc = parts[0].intValue() >= parts[1].intValue();
					break;
				}
				default:
					throw new RuntimeException("Unknown type: " + opType);
				}
			}
		}
		catch (Exception ex) {
			// Any failure, including an unknown code, is printed and yields 0 (false).
			ex.printStackTrace();
		}

		return rc ? 1 : 0;
	}
}
