/*
 * Turns each long minus '−' into ASCII '-' and empty text into "0", so "−5" becomes "-5".
 */
package com.brivirel.calculator.utils;

public class Kostyl {
	public static String longMinusToMinus(String data) {
		char chLongMinus = '−';
		char chMinus = '-';
		String zeroString = "0";
		
		data = data.replace(chLongMinus, chMinus);
		if (data.length()==0) data = zeroString;
		
		return data;
	}
}
