/*
 * Holds one value expression: a quoted literal, an @attribute, or "." for an element's joined
 * text, optionally wrapped in lower-case(), upper-case() or substring(value,range). resolveValue
 * reads it against a node and then applies the wrapper.
 */
package unnamed;

final class ValueExpression {
	private String literalText;
	private String attributeName = null;
	private int transformMode;
	private String rangeSpec;

	ValueExpression(ExpressionContext context, String expr) {
		if (expr.startsWith("lower-case(")) {
			transformMode = 1;
			expr = expr.substring("lower-case(".length(), expr.length() - 1);
		} else if (expr.startsWith("upper-case(")) {
			transformMode = 2;
			expr = expr.substring("upper-case(".length(), expr.length() - 1);
		} else if (expr.startsWith("substring(")) {
			transformMode = 3;
			expr = expr.substring("substring(".length(), expr.length() - 1);
			int comma = expr.indexOf(',');
			rangeSpec = expr.substring(comma + 1);
			expr = expr.substring(0, comma);
		}

		literalText = expr;
		if (literalText.startsWith("'") && literalText.endsWith("'")) {
			literalText = literalText.substring(1, literalText.length() - 1);
		} else if (literalText.startsWith("@")) {
			attributeName = literalText.substring(1);
		} else if (literalText.equals(".")) {
			attributeName = literalText;
		}
	}

	protected final String resolveValue(Object node) {
		String value = null;
		if (attributeName == null) {
			value = literalText;
		} else {
			// For an attribute or ".", a non-element node or a missing value gives an empty
			// string.
			if (node instanceof ElementNode) {
				ElementNode el = (ElementNode) node;
				if (attributeName.equals(".")) {
					value = el.joinText();
				} else {
					value = el.getAttribute("", attributeName);
				}

				if (value == null)
					value = "";
			} else {
				value = "";
			}
		}
		switch (transformMode) {
		case 1:
			value = value.toLowerCase();
			break;

		case 2:
			value = value.toUpperCase();
			break;

		case 3:
			value = applyRange(value);
			break;

		default:
			break;
		}

		return value;
	}

	/**
	 * A bad range leaves the value unchanged. "Hello" with "2,3" gives start 1, end 4 and "ell";
	 * "Hi" with "5,2" gives start 4, end 2, and Math.min turns it into an empty string.
	 */
	private String applyRange(String value) {
		if (rangeSpec != null) {
			try {
				// rangeSpec is "start" or "start,length", with a 1-based start
				int comma = rangeSpec.indexOf(',');
				if (comma != -1) {
					int start = Integer.parseInt(rangeSpec.substring(0, comma)) - 1;
					int end = Math.min(start + Integer.parseInt(rangeSpec.substring(comma + 1)), value.length());
					value = value.substring(Math.min(start, end), end);
				} else {
					value = value.substring(Integer.parseInt(rangeSpec) - 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}
}
