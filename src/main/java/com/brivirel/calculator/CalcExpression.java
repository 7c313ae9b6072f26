/*
 * Holds the calculator's input state: the expression text built so far, the number being typed
 * (the argument) and the last result, and keeps a CalcHistory in step with them. Key handlers such
 * as appendArgument, appendOperation, appendEquals, removeLast and clear edit these strings,
 * record history elements that carry the expression text from before the change, and then notify
 * registered listeners. removeLast undoes a step by popping history elements and restoring that
 * stored text. setHistory and setDisplay must be called before any method that uses the history or
 * the display's digit limit.
 */
package com.brivirel.calculator;

import com.brivirel.calculator.ui.CalcDisplay;
import com.brivirel.calculator.utils.CalcUtil;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.LinkedList;

public class CalcExpression {
	private String mExpression = "";
	private String mArgument = "";
	private String mLastResult = "";
	
	/**
	 * Set only by clearArgument and clear, so getDisplayedArgument shows the empty argument as "0"
	 * instead of falling back to the last number in history.
	 */
	private boolean mJustCleared;
	
	/**
	 * True after setRandArgument, so the next typed digit replaces the random value instead of
	 * extending it.
	 */
	private boolean mIsArgumentRand;
	private CalcDisplay mCalcDisplay;
	private CalcHistory mHistory;
	
	/**
	 * Listeners are held weakly so registering does not keep them reachable; entries whose
	 * listener was collected are skipped during notification but stay in the list.
	 */
	private LinkedList<WeakReference<ExpressionChangeListener>> mChangeListeners = new LinkedList<WeakReference<ExpressionChangeListener>>();
	
	public void setData(String expression, String argument) {
		mExpression = expression==null ? "" : expression;
		mArgument = argument==null ? "" : argument;
	}
	
	/**
	 * Rewrites both '.' and ',' in all three strings and in the history to the default locale's
	 * decimal separator. For example, with a comma separator "3.5" becomes "3,5".
	 */
	public void refreshDot() {
		// refresh mExpression
		DecimalFormat df = new DecimalFormat();
		if (mExpression != null) {
			mExpression = mExpression.replace(".", ""+df.getDecimalFormatSymbols().getDecimalSeparator());
			mExpression = mExpression.replace(",", ""+df.getDecimalFormatSymbols().getDecimalSeparator());
		}
		
		//refresh mLastResult
		if (mLastResult != null) {
			mLastResult = mLastResult.replace(".", ""+df.getDecimalFormatSymbols().getDecimalSeparator());
			mLastResult = mLastResult.replace(",", ""+df.getDecimalFormatSymbols().getDecimalSeparator());
		}
		
		//refresh mArgument
        if (mArgument != null) {
        	mArgument = mArgument.replace(".", ""+df.getDecimalFormatSymbols().getDecimalSeparator());
        	mArgument = mArgument.replace(",", ""+df.getDecimalFormatSymbols().getDecimalSeparator());
        }

		// refresh in history
		if (mHistory != null) {
			mHistory.refreshDot();
		}
	}
	
	public void setDisplay(CalcDisplay display) {
		mCalcDisplay = display;
	}
	
	public void setHistory(CalcHistory history) {
		mHistory = history;
	}
	
	public String getExpression() {
		return mExpression;
	}
	
	public String getArgument() {
		return mArgument;
	}
	
	/**
	 * With an empty argument that was not just cleared, shows the last number in history, so after
	 * "5 +" the display still shows 5; an empty result becomes "0".
	 */
	public String getDisplayedArgument() {
		String ret;
		if (mJustCleared || !isArgumentEmpty()) {
			ret =  mArgument;
		} else {
			ret = mHistory.getLastArgument();
		}
			if (ret.length() == 0) {
				ret = "0";
			}
		return ret;
	}
	
	public Sign getArgumentSign() {
		return (mArgument.length() > 0 && mArgument.charAt(0) == '-') ? Sign.SIGN_MINUS : Sign.SIGN_PLUS;
	}

	public static Sign getArgumentSign(String argument) {
		return (argument.length() > 0 && argument.charAt(0) == '-') ? Sign.SIGN_MINUS : Sign.SIGN_PLUS;
	}

	/**
	 * An empty argument becomes "-0" without a change notification; appendArgument later turns
	 * "-0" into "-" when a digit follows, giving for example "-4".
	 */
	public void inverseArgumentSign() {
		if (mArgument.length() == 0) {
			mArgument = "-0";
		} else {

			if (getArgumentSign() == Sign.SIGN_MINUS) {
				// replace TO +
				mArgument = mArgument.substring(1);
			} else {
				// replace TO -
				mArgument = "-" + mArgument;
			}
			mJustCleared = false;
			onExpressionChanged();
		}
	}
	
	public boolean isArgumentEmpty() {
		return mArgument.length() == 0;
	}

	public boolean isExpressionEmpty() {
		return mExpression.length() == 0;
	}

	/**
	 * The rand flag is cleared only after listeners run, so during notification they still see its
	 * previous value.
	 */
	public void setArgument(String argument) {
		mArgument = argument;
		replaceLastDigit(mArgument);
		onExpressionChanged();
		mIsArgumentRand = false;
	}
	
	public void setRandArgument(String argument) {
		mArgument = argument;
		replaceLastDigit(mArgument);
		onExpressionChanged();
		mIsArgumentRand = true;
	}
	
	public boolean endsWith(String value) {
		return mExpression.endsWith(value);
	}
	
	public boolean isResultEmpty() {
		return mLastResult == null || mLastResult.length() == 0;
	}
	
	/**
	 * The pending argument, or if there is none the last result, is committed first to both
	 * history and expression, so an operator pressed after "=" continues from the result.
	 */
	public void appendOperation(String operation, boolean needBrace) {
        if (!isArgumentEmpty()) {
        	mHistory.addArgument(mArgument, mExpression);
			appendExpressionArgument(mArgument);
        } else if (mLastResult!=null && mLastResult.length()>0) {
        	// если был нажат знак операции после "=", подставляем результат
        	mHistory.addArgument(mLastResult, mExpression);
			appendExpressionArgument(mLastResult);
        }
        
		if (ExpressionElement.isOperator(operation)) {
			// Two operators in a row replace each other: with history "5", "+" and then "×", the
			// "+" is popped and the expression restored to "5" before "×" is appended, giving
			// "5×".
			if (mHistory.isLastElementIsOperator()) {
				// если нажали оператор - подставляем в историю вместо последнего оператора
				ExpressionElement elem = mHistory.poolLast();
				mExpression = elem.getHistoryExpression();
			}
		}
		mHistory.addOperation(operation, mExpression);
		appendExpression(""+ operation);
		
		// needBrace adds a separate "(" history element, which getToAddCount counts when "="
		// closes open brackets.
		if (needBrace) {
			mHistory.addOperation("(", mExpression);
			appendExpression("(");
		}

        mArgument = "";
        
        mJustCleared = false;
        mIsArgumentRand = false;
		onExpressionChanged();
    }
	
	/**
	 * The argument is appended without parentheses, unlike appendOperation; the closing brackets
	 * and "=" go only into history, not into mExpression.
	 */
	public void appendEquals() {
		if (!isArgumentEmpty()) {
			mHistory.addArgument(mArgument, mExpression);
			appendExpression(mArgument);
		}

		// One ")" is added per unmatched opening bracket: history "(", "(", "2", ")" gives a count
		// of 1.
		if (mHistory.getToAddCount() > 0) {
			// добавляем недостающие закрывающиеся скобки
			int count = mHistory.getToAddCount();
			for (int i=0; i<count; i++) {
				mHistory.addOperation(")", mExpression);
			}
		}
		
		mHistory.addOperation("=", mExpression);
		mArgument = "";
		
		mJustCleared = false;
		mIsArgumentRand = false;
		onExpressionChanged();
	}
	
	public void appendArgument(String argument) {
		// A second zero on a lone "0" is ignored.
		if ("0".equals(mArgument) && "0".equals(argument)) {
			return; // two zero can"t be added
		}
        // A leading zero is replaced by the next digit ("0" then "7" gives "7") but kept before a
        // decimal point ("0" then "." gives "0.").
        if ("0".equals(mArgument) && !".".equals(argument) && !",".equals(argument)) {
        	// если 0 и нажали двг цифру - то 0 сбрасывается
        	mArgument = "";
        }

		if ("-0".equals(mArgument) && !".".equals(argument) && !",".equals(argument)) {
			// если -0 и нажали двг цифру - то 0 сбрасывается
			mArgument = "-";
		}
        // an infinite result is replaced by the new input
        if (mArgument.contains("\u221e")) {
            mArgument = "";
        }
        if (mIsArgumentRand) {
        	// сбрасываем аргумент, если перед этим был нажат rand
        	mArgument = "";
        	mIsArgumentRand = false;
        }
        
        // Length is counted without decimal separators, so "12.34" counts 4 and a minus sign
        // counts 1; a key that would exceed the limit is dropped but listeners are still notified.
        final int maxDigits = mCalcDisplay.getMaxDigits();
        String newArgument = mArgument + argument;
        int len = newArgument.replace(".", "").replace(",", "").replace(",`", "").length();
        
        if (len <= maxDigits) {
        	mArgument += argument;
        }
        
        mJustCleared = false;
        mIsArgumentRand = false;
		onExpressionChanged();
	}
	
	public void clearCalculationHistory() {
		mHistory.clear();
		onExpressionChanged();
	}

	public void refreshCalcHistory() {
		onExpressionChanged();
	}
	
	public void replaceLastDigit(String value) {
		CalcUtil.replaceLastDigit(mExpression, value);
	}
	
	/**
	 * Expression and history are kept; only the typed number and the result are cleared.
	 */
	public void clearArgument() {
		mArgument = "";
		mLastResult = "";
		mJustCleared = true;
		mIsArgumentRand = false;
		onExpressionChanged();
	}
	
	public void clear() {
		mExpression = "";
		mArgument = "";
		mLastResult = "";
		mHistory.clear();
		
		mJustCleared = true;
		mIsArgumentRand = false;
		onExpressionChanged();
	}
	
	/**
	 * Negative values are wrapped, so "3-" followed by "-2" gives "3-(-2)".
	 */
	private void appendExpressionArgument(String argument) {
		mExpression += (getArgumentSign(argument) == Sign.SIGN_MINUS) ? "("+argument+")" : argument;
	}
	
	private void appendExpression(String delta) {
		mExpression += delta;
	}

    /**
     * Appends only to a non-empty expression and neither records history nor notifies listeners.
     */
    public void appenExpressionOperator(String operator) {
        String prev = mExpression;
        if (prev.length() > 0) {
            char last = prev.charAt(prev.length() - 1);
            if (Character.isDigit(last)) {
                mExpression += operator;
            } else {
                mExpression += operator;
            }
        }
        mIsArgumentRand = false;
    }
	
	/**
	 * Deletes one character of the argument, or, when it is empty, undoes the last history step; a
	 * lone "-" left over counts as empty.
	 */
	public void removeLast() {
		if (mArgument.length() > 0) {
			mArgument = mArgument.substring(0, mArgument.length()-1);
			if (mArgument.equals("-")) {
				mArgument = "";
			}
		} else if(mHistory.isHistoryEmpty()==false) {
			// A trailing "=" is skipped, a popped number becomes the argument again, and a popped
			// operation preceded by a number also pops that number. For example, history "5", "+"
			// pops "+", then "5" becomes the argument and the expression is reset to its text from
			// before "5".
			ExpressionElement last = mHistory.poolLast();
			if (last.isEquals()) {
				last = mHistory.poolLast();
			}
			if (last.getType() == ExpressionElement.OperationType.TYPE_DIGIT) {
				mArgument = last.getValue();
				mLastResult = "";
			}
			if (last.getType() == ExpressionElement.OperationType.TYPE_OPERATION && mHistory.peekLast()!=null && mHistory.peekLast().getType() == ExpressionElement.OperationType.TYPE_DIGIT) {
				last = mHistory.poolLast();
				mArgument = last.getValue();
				mLastResult = "";
			}
			mExpression =  last.getHistoryExpression();
		}
        // The deletion event is fired before the general change event.
        onExpressionSymbolDeleted();
		onExpressionChanged();
	}
	
	public void setResult(String result) {
	    mLastResult = result; 
	}
	
	public String getResult() {
	    return mLastResult;
	}
	
	public CalcHistory getHistory() {
		return mHistory;
	}
	
	/**
	 * Each call adds a new entry, so a listener added twice is notified twice.
	 */
	public void addChangeLister(ExpressionChangeListener listener) {
		mChangeListeners.add(new WeakReference<CalcExpression.ExpressionChangeListener>(listener));
	}
	
	public void clearChangeListers() {
		mChangeListeners.clear();
	}
	
	private void onExpressionSymbolDeleted() {
		for(WeakReference<ExpressionChangeListener> wref: mChangeListeners) {
			if (wref.get() != null) {
				wref.get().onExpressionSymbolDeleted();
			}
		}
	}
	
	private void onExpressionChanged() {
		for(WeakReference<ExpressionChangeListener> wref: mChangeListeners) {
			if (wref.get() != null) {
                wref.get().onExpressionChanged();
			}
		}
	}
	
	public static enum Sign {
		SIGN_PLUS, 
		SIGN_MINUS
	}

    public interface ExpressionChangeListener {
		void onExpressionChanged();
		void onExpressionSymbolDeleted();
	}
}
