/*
 * Parses an arithmetic, comparison or logical expression into a tree of Indexed nodes and
 * evaluates it through the root's intValue. The constructor first rewrites the words mod and div
 * as % and /. parse then strips blanks and one pair of enclosing parentheses, and returns an
 * integer literal, a quoted string or an Operand built from the remaining text. stripParens
 * unwraps only when no operator appears outside parentheses, so "(a)+(b)" is kept whole.
 */
package unnamed;

public class Formula {
   /**
    * Top node of the parsed expression; getValue evaluates it again on each call.
    */
   private Indexed root;

   public Formula(String expression, boolean allowStrings) {
      // mod is replaced before div, and each only where it does not touch a letter, so "7 mod 2"
      // becomes "7 % 2" while "model" stays.
      expression = replaceToken("div", '/', replaceToken("mod", '%', expression));
      this.root = parse(expression, allowStrings);
   }

   public final long getValue() {
      return this.root.intValue();
   }

   // Replaces every occurrence of token, as a word of its own, in text by the given character.
   private static String replaceToken(String token, char replacement, String text) {
      int tokenLength = token.length();
      int index;
      if ((index = text.indexOf(token)) != -1) {
         StringBuffer buffer = new StringBuffer();

         while(index != -1) {
            // only a word of its own: the letters of "model" or "individual" stay
            char before = index > 0 ? text.charAt(index - 1) : buffer.length() > 0 ? buffer.charAt(buffer.length() - 1) : ' ';
            char after = index + tokenLength < text.length() ? text.charAt(index + tokenLength) : ' ';
            buffer.append(text.substring(0, index));
            if (Character.isLowerCase(before) || Character.isUpperCase(before) || Character.isLowerCase(after) || Character.isUpperCase(after)) {
               buffer.append(token);
            } else {
               buffer.append(replacement);
            }
            // Matching continues after the token. A match at the start of the remaining text takes
            // its preceding character from buffer, so "modmod" is kept whole because 'm' follows
            // the first match and 'd' precedes the second; digits and blanks count as separators,
            // so "5mod3" becomes "5%3".
            text = text.substring(index + tokenLength);
            index = text.indexOf(token);
         }

         buffer.append(text);
         text = buffer.toString();
      }

      return text;
   }

   private Formula() {
   }

   /**
    * Without strings, all blanks are removed; with strings the text is only trimmed, so spaces
    * inside quotes survive. Text that does not parse as an int becomes an Operand, and without
    * strings an empty expression also ends up there, since Integer.valueOf rejects it.
    */
   protected static Indexed parse(String expression, boolean allowStrings) {
      String cleaned;
      if (!allowStrings) {
         char c;
         if (expression.indexOf(' ') == -1 && expression.indexOf('\t') == -1) {
            cleaned = expression;
         } else {
            StringBuffer buffer = new StringBuffer(expression.length());

            for(int i = 0; i < expression.length(); ++i) {
               if ((c = expression.charAt(i)) != ' ' && c != '\t') {
                  buffer.append(c);
               }
            }

            cleaned = buffer.toString();
         }
      } else {
         cleaned = expression.trim();
      }

      String inner = stripParens(cleaned);

      try {
         if (allowStrings) {
            int length;
            if ((length = inner.length()) == 0) {
               return new StringOperand("");
            }
            // Only a single quoted literal counts: the first quote after index 0 must be the last
            // character, so "'a'+'b'" is not taken as one string.
            if (inner.charAt(0) == '\'' && inner.charAt(length - 1) == '\'' && inner.indexOf("'", 1) == length - 1) {
               return new StringOperand(inner.substring(1, length - 1));
            }
         }
         // Integer.valueOf accepts a leading minus, so "-5" becomes a literal; values outside int
         // range throw and fall through to Operand.
         int number = Integer.valueOf(inner);
         return new IntValue(number);
      } catch (NumberFormatException e) {
         String operand = inner;
         // A minus before a non-digit is rewritten as a multiplication: "-x" becomes "-1*x" and
         // "-(a+b)" becomes "-1*(a+b)".
         if (inner.length() >= 2 && operand.charAt(0) == '-' && !Character.isDigit(operand.charAt(1))) {
            operand = new StringBuffer().append("-1*").append(operand.substring(1)).toString();
         }

         return new Operand(operand, allowStrings);
      }
   }

   /**
    * Removes one pair of enclosing parentheses when no operator occurs at depth zero. Depth is
    * updated before the check, so characters inside brackets never count. "(a+b)" becomes "a+b",
    * while "(a)*(b)" and "-(5)" stay unchanged because '*' and the leading '-' sit at depth zero.
    * Only one layer is removed per call.
    */
   private static String stripParens(String expression) {
      int depth = 0;
      boolean hasOperator = false;

      int i;
      for(i = 0; i < expression.length(); ++i) {
         if (expression.charAt(i) == '(') {
            ++depth;
         } else if (expression.charAt(i) == ')') {
            --depth;
         }

         if (depth == 0) {
            if (expression.charAt(i) == '+') {
               hasOperator = true;
               break;
            }

            if (expression.charAt(i) == '-') {
               hasOperator = true;
               break;
            }

            if (expression.charAt(i) == '*') {
               hasOperator = true;
               break;
            }

            if (expression.charAt(i) == '/') {
               hasOperator = true;
               break;
            }

            if (expression.charAt(i) == '^') {
               hasOperator = true;
               break;
            }

            if (expression.charAt(i) == '%') {
               hasOperator = true;
               break;
            }

            if (expression.charAt(i) == '=') {
               hasOperator = true;
               break;
            }

            if (expression.charAt(i) == '>') {
               hasOperator = true;
               break;
            }

            if (expression.charAt(i) == '<') {
               hasOperator = true;
               break;
            }

            if (expression.charAt(i) == '>' && expression.charAt(i + 1) == '=') {
               hasOperator = true;
               break;
            }

            if (expression.charAt(i) == '<' && expression.charAt(i + 1) == '=') {
               hasOperator = true;
               break;
            }

            if (expression.charAt(i) == '!' && expression.charAt(i + 1) == '=') {
               hasOperator = true;
               break;
            }

            if (expression.startsWith("and", i)) {
               hasOperator = true;
               break;
            }

            if (expression.startsWith("xor", i)) {
               hasOperator = true;
               break;
            }

            if (expression.startsWith("or", i)) {
               hasOperator = true;
               break;
            }
         }
      }

      if (hasOperator || expression.length() == 0) {
         return expression;
      } else {
         i = 0;
         depth = 0;
         if (expression.charAt(0) == '(') {
            ++i;
         }

         if (expression.charAt(expression.length() - 1) == ')') {
            ++depth;
         }

         // Stripping happens only when the first and last characters are both brackets, which
         // makes the minimum 1.
         if ((i = Math.min(i, depth)) > 0) {
            expression = expression.substring(0, expression.length() - i);
            expression = expression.substring(i);
         }

         return expression;
      }
   }
}
