/*
 * One history entry: a value string, whether it is a number or an operation, and the expression
 * text as it stood before the entry was added, which CalcExpression restores when the entry is
 * undone. The operator flag is computed once in the constructor, so later setValue calls do not
 * update it.
 */
package com.brivirel.calculator;

import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.utils.CalcUtil;

public class ExpressionElement {
	String mValue;
	OperationType mType;
	String mExpressionHistory;
	boolean mIsOperator;
	boolean mIsRand;

	public ExpressionElement(String expression, OperationType type, String history) {
		mValue = expression;
		mType = type;
		mExpressionHistory = history;
		mIsOperator = isOperator(mValue);
	}
	
	public OperationType getType() {
		return mType;
	}
	
	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

	public String getHistoryExpression() {
		return mExpressionHistory;
	}
	
	public boolean isOperator() {
		return mIsOperator;
	}

    public static boolean isNeedsOperand(final String value) {
        return CalcUtil.isOperator(value) || "!".equals(value) || "^(".equals(value);
    }

    /**
     * True for any single-character value other than a bracket or the root function label from the
     * app's resources, so "+" and "!" pass while "(" and "^(" do not.
     */
    public static boolean isOperator(final String value) {
        return !value.equals(CalcApplication.single().getString(R.string.funcRoot)) && value != null &&
                value.length() == 1 && !value.equals("(")  && !value.equals(")");
    }
	
	public boolean isEquals() {
		return "=".equals(mValue);
	}
	
	public boolean isRand() {
		return mIsRand;
	}
	
	public enum OperationType {
		TYPE_OPERATION,
		TYPE_DIGIT
	}
}
