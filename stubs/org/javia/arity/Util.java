// Stand-in for the arity library's Util (no registry serves arity): number to text within a length.
package org.javia.arity;

import java.math.BigDecimal;
import java.math.MathContext;

public class Util {
    /** The shortest rounding of value, with at most maxLen - rounding significant digits, that fits maxLen. */
    public static String doubleToString(double value, int maxLen, int rounding) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        BigDecimal exact = new BigDecimal(value);
        for (int digits = Math.max(1, maxLen - rounding); digits > 0; digits--) {
            String s = exact.round(new MathContext(digits)).stripTrailingZeros().toPlainString();
            if (s.length() <= maxLen) {
                return s;
            }
        }
        return exact.round(new MathContext(1)).toString();
    }
}
