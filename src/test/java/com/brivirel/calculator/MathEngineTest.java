/*
 * Pins down the exact text MathEngine.evaluate returns, called with a fixed second argument of
 * 100. The inputs cover precedence, implicit multiplication, postfix and exponent forms, brackets
 * left open and malformed text.
 */
package com.brivirel.calculator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The evaluator's rules, through MathEngine as the controller calls it (no app: angles in radians). */
public class MathEngineTest {
    private final MathEngine mEngine = new MathEngine();

    private String eval(String expression) throws Exception {
        return mEngine.evaluate(expression, 100);
    }

    @Test
    public void precedenceAndUnaryMinus() throws Exception {
        assertEquals("14", eval("2+3×4"));
        assertEquals("20", eval("(2+3)×4"));
        // This gives −4, so the power binds tighter than the leading minus.
        assertEquals("−4", eval("−2^2"));
        assertEquals("0.5", eval("2^−1"));
        // A number written before a bracket multiplies it, so 2(3) is 6.
        assertEquals("6", eval("2(3)"));
        // A trailing operator is dropped, so this evaluates as 2+3.
        assertEquals("5", eval("2+3×"));
    }

    @Test
    public void postfixAndExponent() throws Exception {
        assertEquals("7.2", eval("3!xpowtwo×20%"));
        assertEquals("0.002", eval("2E(-3)"));
        assertEquals("150", eval("1.5e2"));
        // A factorial of a non-integer comes back as NaN rather than as an exception.
        assertEquals("NaN", eval("2.5!"));
    }

    @Test
    public void functionsCloseOpenBrackets() throws Exception {
        assertEquals("3", eval("log2(2×4"));
        assertEquals("1", eval("sin(asin(1"));
        assertEquals("0", eval("ln(1)"));
    }

    @Test
    public void malformedTextIsNaN() throws Exception {
        assertEquals("NaN", eval("2+sin"));
        assertEquals("NaN", eval("2)"));
        assertEquals("NaN", eval("abc"));
        // Blank input gives an empty string, unlike the malformed inputs above, which give NaN.
        assertEquals("", eval(" "));
    }
}
