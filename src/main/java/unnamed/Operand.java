/*
 * One formula operand: tries logical, then comparison, then arithmetic parsing and keeps the split
 * parts. If parsing throws and strings are allowed, the raw text is kept as a name. A name
 * evaluates as 1, while a null or empty name gives 0.
 */
package unnamed;

public final class Operand implements Indexed {
	private Indexed[] parts;
	private BinaryOperation op;
	private String name;

	protected Operand(String text, boolean allowStrings) {
		try {
			if (ExpressionParser.containsLogicalOperator(text)) {
				op = ExpressionParser.parseLogical(text);
			}
			else if (ExpressionParser.containsComparisonOperator(text)) {
				op = ExpressionParser.parseComparison(text);
			}
			else {
				op = null;
			}

			// Arithmetic is also the fallback when the logical or comparison parser returns null.
			if (op == null) {
				op = ExpressionParser.parseArithmetic(text);
			}
			parts = op.split(text);
		}
		catch (Exception ex) {
			// not an expression: keep the text as a plain name if requested
			if (allowStrings) {
				name = text;
			}
		}
	}

	public final int intValue() {
		if (op != null) {
			return op.evaluate(parts);
		}
		else if (name == null || name.equals("")) {
			return 0;
		}

		return 1;
	}

	public final String stringValue() {
		return name;
	}

	public final int valueType() {
		// Type 2 marks a string value and makes a Comparison compare as strings.
		return name == null ? 0 : 2;
	}

}
