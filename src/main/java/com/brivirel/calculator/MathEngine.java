/*
 * Evaluates an expression string with the arity Symbols parser and formats the result with
 * Apfloat. evaluate turns commas into dots, drops trailing operators, evaluates, and then replaces
 * hyphens with the Unicode minus sign and "Infinity" with the infinity symbol.
 */
package com.brivirel.calculator;

import org.apfloat.Apfloat;
import org.javia.arity.Symbols;
import org.javia.arity.SyntaxException;

public class MathEngine {
    private static final String INFINITY = "Infinity";
    private static final String INFINITY_UNICODE = "∞";

    private static final String NAN = "NaN";

    static final char MINUS = 0x2212; // minus sign

    public static double toRadians(double angdeg) {
        return Math.toRadians(angdeg);
    }

    public static double toDegrees(double angrad) {
        return Math.toDegrees(angrad);
    }

    private Symbols mSymbols = new Symbols();

    public String evaluate(String input, int lineLength) throws SyntaxException {
        String output = "";
        if (input.trim().equals("")) {
            output = "";
        } else {
            input = input.replace(",", ".").replace("\u00c3\u2014", "\u00d7").replace("1\u00c3\u00b7", "1\u00f7");
            int size = input.length();
            // Trailing operators are trimmed so incomplete input still evaluates: "2+3×" becomes
            // "2+3"; input made only of operators becomes empty.
            while (size > 0 && isOperator(input.charAt(size - 1))) {
                input = input.substring(0, size - 1);
                size--;
            }
            double value = Double.NaN;
            // Errors from eval are swallowed, so bad input yields "NaN" rather than an exception.
            try {
                value = mSymbols.eval(input);
            } catch (Exception e) {
            }
            // NaN and infinities are printed with Double's own text, "NaN", "Infinity" or
            // "-Infinity", which the replace below turns into the minus and infinity symbols.
            if (new Double(value).equals(Double.NaN)
                    || new Double(value).equals(Double.NEGATIVE_INFINITY)
                    || new Double(value).equals(Double.POSITIVE_INFINITY)) {
                output = "" + value;
            } else {

                output += new Apfloat(value).toString(true);
            }
            output = output.replace('-', MINUS).replace(INFINITY, INFINITY_UNICODE);
        }

        return output;
    }

    static boolean isOperator(String s) {
        return s.length() == 1 && isOperator(s.charAt(0));
    }

    /**
     * Accepts plus, Unicode minus, multiply, divide, slash and asterisk; the ASCII hyphen is not
     * included, so a trailing "-" is kept.
     */
    static boolean isOperator(char c) {
        return "+\u2212\u00d7\u00f7/*".indexOf(c) != -1;
    }
}
