/*
 * Records the calculator input as an ordered list of elements, each a number or an operation
 * together with the expression text that preceded it. CalcExpression appends to the end and pops
 * from the end to undo, and uses the queries on the last element and bracket balance to decide
 * operator replacement and closing brackets. getOperationStack returns the live list, so callers
 * that modify it change this history.
 */
package com.brivirel.calculator;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class CalcHistory {
	private LinkedList<ExpressionElement> mHistory = new LinkedList<ExpressionElement>();
	
	public final boolean isHistoryEmpty() {
		return mHistory.size() == 0;
	}
	
	/**
	 * Counts elements whose value equals the given string exactly.
	 */
	public final int getOperationsCount(final String type) {
		int count = 0;
		for (ExpressionElement el: mHistory) {
			if (el.getValue().equals(type)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Openings minus closings: "(", "(", "3", ")" gives 1. Only values exactly "(" or ")" count,
	 * so a value such as "^(" is not counted, and the result is negative if closings outnumber
	 * openings.
	 */
	public final int getToAddCount() {
		int count = 0;
		for (ExpressionElement el: mHistory) {
			if (el.getValue().equals("(")) {
				count++;
			}

			if (el.getValue().equals(")")) {
				count--;
			}
		}
		return count;
	}

	public final boolean isLastElementClosingBracet() {
		return (mHistory.size() > 0 && ")".equals(mHistory.getLast().getValue()));
	}

	/**
	 * Only element values are rewritten; the stored preceding expression text of each element is
	 * left as it was.
	 */
	public void refreshDot() {
		DecimalFormat df = new DecimalFormat();
		for (ExpressionElement el: mHistory) {
			el.setValue(el.getValue().replace(".", ""+df.getDecimalFormatSymbols().getDecimalSeparator()));
			el.setValue(el.getValue().replace(",", ""+df.getDecimalFormatSymbols().getDecimalSeparator()));
		}
	}

	public final boolean isLastElementOpeningBracet() {
		return (mHistory.size() > 0 && "(".equals(mHistory.getLast().getValue()));
	}

	public final boolean isLastElementHasValue(final String value) {
		return (mHistory.size() > 0 && mHistory.getLast().getValue().equals(value));
	}


	public final boolean isLastElementFactorial() {
		return (mHistory.size() > 0 && "!".equals(mHistory.getLast().getValue()));
	}

    public boolean isLastElementEquals() {
        if (!mHistory.isEmpty()) {
            String txt =  mHistory.getLast().getValue();
            if ("=".equals(txt)) {
                return true;
            }
        }
        return false;
    }

	public final boolean isLastElementIsDigit() {
		return (mHistory.size() > 0 && mHistory.getLast().getType() == ExpressionElement.OperationType.TYPE_DIGIT);
	}

	public final boolean isLastElementIsOperation() {
		return (mHistory.size() > 0 && mHistory.getLast().getType() == ExpressionElement.OperationType.TYPE_OPERATION);
	}

	/**
	 * True only if the last element is an operation whose value passed
	 * ExpressionElement.isOperator when it was built.
	 */
	public final boolean isLastElementIsOperator() {
		return (mHistory.size() > 0 && mHistory.getLast().getType() == ExpressionElement.OperationType.TYPE_OPERATION) ? 
				mHistory.getLast().isOperator() : false;
	}
	
	public void addOperation(final String operation, String prevExpression) {
		addExpression(new ExpressionElement(operation, ExpressionElement.OperationType.TYPE_OPERATION, prevExpression));
	}
	
	/**
	 * LinkedList.removeLast throws NoSuchElementException on an empty list, so the history must
	 * not be empty here.
	 */
	public void replaceOperation(final String operation, String prevExpression) {
	    mHistory.removeLast();
        addExpression(new ExpressionElement(operation, ExpressionElement.OperationType.TYPE_OPERATION, prevExpression));
	}
	
	public void addArgument(final String argument, String prevExpression) {
		addExpression(new ExpressionElement(argument, ExpressionElement.OperationType.TYPE_DIGIT, prevExpression));
	}
	
	private void addExpression(ExpressionElement elem) {
		mHistory.add(elem);
	}
	
	public LinkedList<ExpressionElement> getOperationStack() {
		return mHistory;
	}

	public void clear() {
		mHistory.clear();
	}
	
	/**
	 * Returns null on an empty history instead of throwing.
	 */
	public ExpressionElement poolLast() {
		return  mHistory.size() == 0 ? null :  mHistory.removeLast();
	}
	
	public ExpressionElement peekLast() {
		return  mHistory.size() == 0 ? null : mHistory.getLast();
	}
	
	/**
	 * Scans from newest to oldest and returns the first number found, or "" if there is none.
	 */
	public String getLastArgument() {
		Iterator<ExpressionElement> li = new DescendingIterator<ExpressionElement>(mHistory);
		while (li.hasNext()) {
			ExpressionElement elem = li.next();
			if (elem.getType() == ExpressionElement.OperationType.TYPE_DIGIT) {
				return elem.getValue();
			}
		}
		return "";
	}
	
	/**
	 * Walks a list from end to start using a ListIterator placed after the last element; remove
	 * deletes the element last returned.
	 */
	private class DescendingIterator<E> implements Iterator<E> {
	    final ListIterator<E> itr;

	    DescendingIterator(LinkedList<E> list) {
	        itr = list.listIterator(list.size());
	    }

	    public boolean hasNext() {
	        return itr.hasPrevious();
	    }

	    public E next() {
	        return itr.previous();
	    }

	    public void remove() {
	        itr.remove();
	    }
	}
}
