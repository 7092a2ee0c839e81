/*
 * Splits a logical expression into operands parsed as integer formulas and combines them into 1 or
 * 0, where any value above zero counts as true.
 */
package unnamed;

public final class LogicalCondition extends BinaryOperation {

    protected LogicalCondition(int splitIndex, int opType) {
        super(splitIndex, opType);
    }

    /**
     * Cuts the expression at splitIndex: types 30 and 33 skip three characters and 31 skips two,
     * while 32 has one operand, read from four characters past splitIndex up to the last
     * character, leaving operands[1] null.
     */
    public final Indexed[] split(String expression) {
        Indexed[] operands = new Indexed[2];
        switch (opType) {
        case 30:
        case 33:
            operands[0] = Formula.parse(expression.substring(0, splitIndex), true);
            operands[1] = Formula.parse(expression.substring(splitIndex + 3), true);
            break;

        case 31:
            operands[0] = Formula.parse(expression.substring(0, splitIndex), true);
            operands[1] = Formula.parse(expression.substring(splitIndex + 2), true);
            break;

        case 32:
            operands[0] = Formula.parse(expression.substring(splitIndex + 4, expression.length() - 1), true);
            operands[1] = null;
            break;
        }
        return operands;
    }

    /**
     * 30 needs both operands true, 31 either one, 32 negates its single operand, 33 needs exactly
     * one; any other type throws.
     */
    public final int evaluate(Indexed[] operands) {
        switch (opType) {
        default:
            throw new RuntimeException("Unknown type: " + opType);

        case 30:
            {
                if (operands[0].intValue() > 0 && operands[1].intValue() > 0)
                    return 1;
                else
                    return 0;
            }

        case 31:
            {
                if (operands[0].intValue() > 0 || operands[1].intValue() > 0)
                    return 1;
                else
                    return 0;
            }

        case 32:
            {
                // A null operand array also yields 1.
                if (operands == null || operands[0].intValue() <= 0)
                    return 1;
                else
                    return 0;
            }

        case 33:
            {
                boolean operand0 = operands[0].intValue() > 0;
                boolean operand1 = operands[1].intValue() > 0;

                // Exclusive or of the two truth values, so 1 and 5 give 0 while 0 and 5 give 1.
                if (operand0 ^ operand1) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }
}
