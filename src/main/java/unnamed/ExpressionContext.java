/*
 * Filters nodes by an XPath predicate. `filter` looks for the first comparison operator outside
 * quotes and splits the predicate there. Without one, an integer predicate selects a single node
 * by its 1-based position, and any other text keeps the nodes where it resolves to a non-empty
 * value. With one, both sides are resolved per node through `ValueExpression` and compared by
 * `compare`, whose cases follow the order of `OPERATORS`.
 */
package unnamed;

import java.util.Vector;

/**
 * Evaluates an XPath predicate: [n] or [lhs op rhs].
 */
final class ExpressionContext {
	// two-character operators first
	private static final String[] OPERATORS = { "!=", "<=", ">=", "=", "<", ">" };

	ExpressionContext() {
	}

	// Returns the nodes that satisfy the predicate, in order.
	final Vector filter(Vector nodes, String predicate) {
		Vector result = new Vector();
		predicate = predicate.trim();
		int op = -1;
		int index = -1;
		char quote = 0;

		// Stops at the first operator found outside quotes, so in `@a='x=y'` only the `=` after
		// `@a` splits. At each position the two-character operators are tried first, so `<=` is
		// not read as `<`.
		for (int i = 0; i < predicate.length() && op == -1; i++) {
			char c = predicate.charAt(i);
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else {
				for (int k = 0; k < OPERATORS.length; k++) {
					if (predicate.startsWith(OPERATORS[k], i)) {
						op = k;
						index = i;
						break;
					}
				}
			}
		}

		if (op == -1) {
			try {
				// position, 1-based
				int position = Integer.parseInt(predicate);
				// A position of 0 or past the end gives an empty result.
				if (position >= 1 && position <= nodes.size())
					result.addElement(nodes.elementAt(position - 1));
				return result;
			} catch (NumberFormatException e) {
			}
			// a lone value: true when not empty
			ValueExpression value = new ValueExpression(this, predicate);
			for (int i = 0; i < nodes.size(); i++) {
				if (!value.resolveValue(nodes.elementAt(i)).equals(""))
					result.addElement(nodes.elementAt(i));
			}
			return result;
		}

		ValueExpression lhs = new ValueExpression(this, predicate.substring(0, index).trim());
		ValueExpression rhs = new ValueExpression(this, predicate.substring(index + OPERATORS[op].length()).trim());
		for (int i = 0; i < nodes.size(); i++) {
			Object node = nodes.elementAt(i);
			if (compare(op, lhs.resolveValue(node), rhs.resolveValue(node)))
				result.addElement(node);
		}
		return result;
	}

	// Compares numerically when both values are numbers, else as strings.
	private static boolean compare(int op, String a, String b) {
		int c;
		try {
			// Numbers compare by value: "10" against "9" gives 1, while a string comparison would
			// put "10" first.
			double d = Double.parseDouble(a) - Double.parseDouble(b);
			c = d < 0 ? -1 : (d > 0 ? 1 : 0);
		} catch (NumberFormatException e) {
			c = a.compareTo(b);
		}
		// Cases 0 to 5 follow `OPERATORS`: !=, <=, >=, =, <, >.
		switch (op) {
		case 0:
			return c != 0;
		case 1:
			return c <= 0;
		case 2:
			return c >= 0;
		case 3:
			return c == 0;
		case 4:
			return c < 0;
		default:
			return c > 0;
		}
	}
}
