// Stand-in for the arity library's Symbols (no registry serves arity): evaluates the calculator's
// expression text. In DEGREE mode sin, cos, tan take degrees and asin, acos, atan give degrees.
package org.javia.arity;

import com.brivirel.calculator.CalcApplication;
import com.brivirel.calculator.MathEngine;

public class Symbols {
    /** Longest names first, so "asinh" is not read as "asin". */
    private static final String[] FUNCTIONS = {"twopowx", "xppowx", "asinh", "acosh", "atanh", "asin", "acos",
            "atan", "sinh", "cosh", "tanh", "log2", "cbrt", "sin", "cos", "tan", "log", "ln", "\u221a"};

    private String mText;
    private int mPos;

    public double eval(String expression) throws SyntaxException {
        mText = expression.replace(" ", "");
        mPos = 0;
        double value = sum();
        if (mPos < mText.length()) {
            throw new SyntaxException("Unexpected '" + mText.charAt(mPos) + "'");
        }
        return value;
    }

    private double sum() throws SyntaxException {
        double value = product();
        while (true) {
            if (take("+")) {
                value += product();
            } else if (take("-") || take("\u2212")) {
                value -= product();
            } else {
                return value;
            }
        }
    }

    private double product() throws SyntaxException {
        double value = unary();
        while (true) {
            if (take("\u00d7") || take("*")) {
                value *= unary();
            } else if (take("\u00f7") || take("/")) {
                value /= unary();
            } else if (startsOperand()) {
                value *= unary(); // side by side, as in 2(3)
            } else {
                return value;
            }
        }
    }

    private double unary() throws SyntaxException {
        if (take("-") || take("\u2212")) {
            return -unary();
        }
        if (take("+")) {
            return unary();
        }
        double base = postfix();
        if (take("^")) {
            return Math.pow(base, unary());
        }
        if (take("E")) {
            return base * Math.pow(10, unary());
        }
        return base;
    }

    private double postfix() throws SyntaxException {
        double value = primary();
        while (true) {
            if (take("xpowthree")) {
                value = value * value * value;
            } else if (take("xpowtwo")) {
                value = value * value;
            } else if (take("!")) {
                value = factorial(value);
            } else if (take("%")) {
                value = value / 100;
            } else {
                return value;
            }
        }
    }

    private double primary() throws SyntaxException {
        if (take("(")) {
            double value = sum();
            if (!take(")") && mPos < mText.length()) {
                throw new SyntaxException("Missing ')'");
            }
            return value;
        }
        for (String name : FUNCTIONS) {
            if (take(name)) {
                if (!mText.startsWith("(", mPos)) {
                    throw new SyntaxException(name + " needs '('");
                }
                return apply(name, primary());
            }
        }
        int start = mPos;
        while (mPos < mText.length() && (Character.isDigit(mText.charAt(mPos)) || mText.charAt(mPos) == '.')) {
            mPos++;
        }
        if (start == mPos) {
            // Constants such as pi, π or e throw here; real arity defines them.
            throw new SyntaxException(mPos < mText.length() ? "Unexpected '" + mText.charAt(mPos) + "'" : "Missing operand");
        }
        int mantissaEnd = mPos;
        if (mPos < mText.length() && (mText.charAt(mPos) == 'e' || mText.charAt(mPos) == 'E')) {
            int exp = mPos + 1;
            if (exp < mText.length() && (mText.charAt(exp) == '+' || mText.charAt(exp) == '-')) {
                exp++;
            }
            int digits = exp;
            while (digits < mText.length() && Character.isDigit(mText.charAt(digits))) {
                digits++;
            }
            mPos = digits > exp ? digits : mantissaEnd;
        }
        try {
            return Double.parseDouble(mText.substring(start, mPos));
        } catch (NumberFormatException e) {
            throw new SyntaxException("Bad number " + mText.substring(start, mPos));
        }
    }

    private static double apply(String name, double x) {
        boolean degrees = CalcApplication.single() != null
                && CalcApplication.single().getDegreeMode() == CalcApplication.DegreeMode.DEGREE;
        double angle = degrees ? MathEngine.toRadians(x) : x;
        switch (name) {
            case "sin": return Math.sin(angle);
            case "cos": return Math.cos(angle);
            case "tan": return Math.tan(angle);
            case "asin": return degrees ? MathEngine.toDegrees(Math.asin(x)) : Math.asin(x);
            case "acos": return degrees ? MathEngine.toDegrees(Math.acos(x)) : Math.acos(x);
            case "atan": return degrees ? MathEngine.toDegrees(Math.atan(x)) : Math.atan(x);
            case "sinh": return Math.sinh(x);
            case "cosh": return Math.cosh(x);
            case "tanh": return Math.tanh(x);
            case "asinh": return Math.log(x + Math.sqrt(x * x + 1));
            case "acosh": return Math.log(x + Math.sqrt(x * x - 1));
            case "atanh": return 0.5 * Math.log((1 + x) / (1 - x));
            case "ln": return Math.log(x);
            case "log": return Math.log10(x);
            case "log2": return Math.log(x) / Math.log(2);
            case "cbrt": return Math.cbrt(x);
            case "xppowx": return Math.exp(x);
            case "twopowx": return Math.pow(2, x);
            default: return Math.sqrt(x);
        }
    }

    private static double factorial(double n) {
        if (n < 0 || n != Math.floor(n)) {
            return Double.NaN;
        }
        double result = 1;
        for (int i = 2; i <= n && !Double.isInfinite(result); i++) {
            result *= i;
        }
        return result;
    }

    private boolean startsOperand() {
        if (mPos >= mText.length()) {
            return false;
        }
        char c = mText.charAt(mPos);
        if (Character.isDigit(c) || c == '.' || c == '(') {
            return true;
        }
        for (String name : FUNCTIONS) {
            if (mText.startsWith(name, mPos)) {
                return true;
            }
        }
        return false;
    }

    private boolean take(String token) {
        if (mText.startsWith(token, mPos)) {
            mPos += token.length();
            return true;
        }
        return false;
    }
}
