package unnamed;

public final class Operand implements Indexed {
	private Indexed[] parts;
	private BinaryOperation op;
	private String name;

	protected Operand(String text, boolean onewayFlag) {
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

			if (op == null) {
				op = ExpressionParser.parseArithmetic(text);
			}
			parts = op.split(text);
		}
		catch (Exception ex) {
			// not an expression: keep the text as a plain name if requested
			if (onewayFlag) {
				name = text;
			}
		}
	}

	public final int getIndex() {
		if (op != null) {
			int i = op.evaluate(parts);
			return i;
		}
		else if (name == null || name.equals("")) {
			return 0;
		}

		return 1;
	}

	public final String getName() {
		return name;
	}

	public final int getSize() {
		return name == null ? 0 : 2;
	}

}
