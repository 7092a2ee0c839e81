/*
 * Splits an expression string around a stored operator position into two operands, each parsed by
 * Formula.parse. It then combines their integer values using a stored operation code from 0 to 4.
 */
package unnamed;

/**
 * A binary operation performs an arithmetic operation on two given values.
 */
public class BinaryOperation {

	private static final int MODULUS = 0;

	private static final int ADDITION = 1;

	private static final int SUBTRACTION = 2;

	private static final int MULTIPLICATION = 3;

	private static final int DIVISION = 4;

	/**
	 * Position of the operator in the expression
	 */
	protected int splitIndex;

	protected int opType;



	/**
	 * The character at splitIndex is dropped, so for "7+3" with splitIndex 1 the operands are
	 * parsed from "7" and "3".
	 */
	public Indexed[] split(final String orig) {
		final Indexed[] args = new Indexed[2];
		args[0] = Formula.parse(orig.substring(0, this.splitIndex), false);
		args[1] = Formula.parse(orig.substring(this.splitIndex + 1), false);
		return args;
	}



	public int evaluate(final Indexed[] args) {
		switch (this.opType) {
		case MODULUS:
			return args[0].intValue() % args[1].intValue();
		case ADDITION:
			return args[0].intValue() + args[1].intValue();
		case SUBTRACTION:
			return args[0].intValue() - args[1].intValue();
		case MULTIPLICATION:
			return args[0].intValue() * args[1].intValue();
		case DIVISION:
			// Division and modulus throw ArithmeticException when the right operand is 0, and any
			// code outside 0 to 4 reaches the RuntimeException below.
			return args[0].intValue() / args[1].intValue();
		default:
			throw new RuntimeException("Unknown type: " + this.opType);
		}
	}



	protected BinaryOperation(final int splitIndex, final int opType) {
		this.opType = opType;
		this.splitIndex = splitIndex;
	}
}
