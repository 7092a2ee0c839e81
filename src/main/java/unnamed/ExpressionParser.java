/*
 * Finds the top-level operator at which an expression string should be split, for arithmetic,
 * comparison and logical expressions. Each parse method scans the text once, tracks parenthesis
 * depth so only operators outside parentheses count, and returns the split position paired with an
 * operation code. Arithmetic parsing throws when nothing is found, while comparison and logical
 * parsing return null. The two contains methods are plain substring tests, so the letters of a
 * logical keyword count wherever they appear.
 */
package unnamed;

public final class ExpressionParser {
  private static final String[] comparisonOperators = { "!=", "=", "<", ">", "<=", ">=" };

  private static final String[] logicalOperators = { "and", "or", "not", "xor" };

  protected static boolean containsLogicalOperator(String text)
  {
    for (int i = 0; i < logicalOperators.length; i++) {
      if (text.indexOf(logicalOperators[i]) != -1) {
        return true;
      }
    }
    return false;
  }

  protected static boolean containsComparisonOperator(String text)
  {
    for (int i = 0; i < comparisonOperators.length; i++) {
      if (text.indexOf(comparisonOperators[i]) != -1) {
        return true;
      }
    }
    return false;
  }

  private ExpressionParser()
  {
  }

  /**
   * Keeps the last top-level index of each operator. Example "2*3-4": mul=1, sub=3, so the split
   * is at 3 with code 2, giving (2*3)-4; "a-b+c" gives sub=1, add=3, so the split is at the '+'.
   */
  protected static final BinaryOperation parseArithmetic(String expression) {
    int depth = 0;

    int addIndex = -1;

    int subIndex = -1;

    int mulIndex = -1;

    int divIndex = -1;

    int modIndex = -1;

    int length = expression.length();

    for (int i = 0; i < length; i++) {
      if (expression.charAt(i) == '(')
        depth++;
      else if (expression.charAt(i) == ')')
        depth--;
      else if (depth == 0)
      {
        // the last operator of the lowest precedence is applied last, so operators group left to right
        if (expression.charAt(i) == '+')
        {
          addIndex = i;
        }
        else if (expression.charAt(i) == '-')
        {
          // A '-' at the start or right after another operator is a unary sign, not a split point;
          // "-5" alone therefore finds nothing and throws.
          if (i > 0 && "+-*/%".indexOf(expression.charAt(i - 1)) == -1) {
            subIndex = i;
          }
        }
        else if (expression.charAt(i) == '*')
        {
          mulIndex = i;
        }
        else if (expression.charAt(i) == '/')
        {
          divIndex = i;
        }
        else if (expression.charAt(i) == '%')
        {
          modIndex = i;
        }
      }
    }

    // Lowest precedence wins: '-' or '+', whichever is later. Otherwise '*', '/' or '%', whichever
    // is later. Codes are 2 for subtraction, 1 for addition, 3 for multiplication, 4 for division
    // and 0 for modulo.
    if (subIndex > addIndex)
    {
      return new BinaryOperation(subIndex, 2);
    }
    if (addIndex >= 0) {
      return new BinaryOperation(addIndex, 1);
    }
    if ((mulIndex > divIndex) && (mulIndex > modIndex)) {
      return new BinaryOperation(mulIndex, 3);
    }
    if (divIndex > modIndex) {
      return new BinaryOperation(divIndex, 4);
    }
    if (modIndex >= 0) {
      return new BinaryOperation(modIndex, 0);
    }
    throw new RuntimeException(new StringBuffer().append("Unable to parse expression: ").append(expression).toString());
  }

  /**
   * Keeps the first top-level index of each comparison operator and expects a character after
   * every '!', '<' and '>'. Two-character operators skip their '=' so it is not recorded again as
   * '='. Example "a<=b": le=1, so the result is Comparison(1, 19).
   */
  protected static final BinaryOperation parseComparison(String expression)
  {
    int depth = 0;

    int ltIndex = -1;

    int gtIndex = -1;

    int eqIndex = -1;

    int neIndex = -1;

    int leIndex = -1;

    int geIndex = -1;

    int length = expression.length();

    for (int i = 0; i < length; i++) {
      if (expression.charAt(i) == '(')
        depth++;
      else if (expression.charAt(i) == ')')
        depth--;
      else if (depth == 0)
      {
        if ((expression.charAt(i) == '!') && (expression.charAt(i + 1) == '='))
        {
          if (neIndex == -1) {
            neIndex = i;
          }
          i++;
        }
        else if ((expression.charAt(i) == '<') && (expression.charAt(i + 1) == '='))
        {
          if (leIndex == -1) {
            leIndex = i;
          }
          i++;
        }
        else if ((expression.charAt(i) == '>') && (expression.charAt(i + 1) == '='))
        {
          if (geIndex == -1) {
            geIndex = i;
          }
          i++;
        }
        else if (expression.charAt(i) == '<')
        {
          if (ltIndex == -1) {
            ltIndex = i;
          }
        }
        else if (expression.charAt(i) == '>')
        {
          if (gtIndex == -1) {
            gtIndex = i;
          }
        }
        else if (expression.charAt(i) == '=')
        {
          if (eqIndex == -1) {
            eqIndex = i;
          }
        }
      }
    }

    // The choice follows a fixed order, not position: '<', '>', '=', '!=', '<=', '>=', with codes
    // 15 to 20. In "a<b=c" the '<' at 1 wins over the '=' at 3.
    if (ltIndex >= 0) {
      return new Comparison(ltIndex, 15);
    }
    if (gtIndex >= 0) {
      return new Comparison(gtIndex, 16);
    }
    if (eqIndex >= 0) {
      return new Comparison(eqIndex, 17);
    }
    if (neIndex >= 0) {
      return new Comparison(neIndex, 18);
    }
    if (leIndex >= 0) {
      return new Comparison(leIndex, 19);
    }
    if (geIndex >= 0) {
      return new Comparison(geIndex, 20);
    }
    return null;
  }

  /**
   * Records the first top-level index of each keyword and skips the rest of the keyword once
   * matched, so the "or" inside "xor" is not seen as well.
   */
  protected static final BinaryOperation parseLogical(String expression)
  {
    int depth = 0;

    int andIndex = -1;

    int orIndex = -1;

    int notIndex = -1;

    int xorIndex = -1;

    int length = expression.length();

    for (int i = 0; i < length; i++) {
      if (expression.charAt(i) == '(')
        depth++;
      else if (expression.charAt(i) == ')')
        depth--;
      else if (depth == 0)
      {
        if (expression.startsWith("and", i))
        {
          if (andIndex == -1) {
            andIndex = i;
          }
          i += 2;
        }
        else if (expression.startsWith("or", i))
        {
          if (orIndex == -1) {
            orIndex = i;
          }
          i++;
        }
        else if (expression.startsWith("not", i))
        {
          if (notIndex == -1) {
            notIndex = i;
          }
          i += 2;
        }
        else if (expression.startsWith("xor", i))
        {
          if (xorIndex == -1) {
            xorIndex = i;
          }
          i += 2;
        }
      }
    }

    // Among and, or and xor, the one whose first occurrence is latest wins. Example "a and b or
    // c": and=2, or=8, so the split is at 8 with code 31. "not" (code 32) is used only when none
    // of the other three is found.
    if ((andIndex >= 0) && (andIndex > orIndex) && (andIndex > xorIndex))
    {
      return new LogicalCondition(andIndex, 30);
    }
    if ((orIndex >= 0) && (orIndex > xorIndex) && (orIndex > andIndex))
    {
      return new LogicalCondition(orIndex, 31);
    }
    if ((xorIndex >= 0) && (xorIndex > orIndex) && (xorIndex > andIndex))
    {
      return new LogicalCondition(xorIndex, 33);
    }
    if (notIndex >= 0)
    {
      return new LogicalCondition(notIndex, 32);
    }
    return null;
  }
}
