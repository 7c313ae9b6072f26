/*
 * Text helpers for a calculator's display strings: comma grouping of numbers, reading, replacing
 * or testing the number at the end of an expression, index-based insert and delete, an operator
 * test and an app version lookup. Grouping starts in the String overload, which strips commas and
 * passes exponent, infinity and half-typed decimal text through unchanged. Other text goes on to
 * the BigDecimal overload after Kostyl turns long minus signs into ASCII ones.
 */
package com.brivirel.calculator.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalcUtil {
	
	public final static char separator = ',';
	
	private static boolean isLastZero(String which){
		// Matches whole text with a dot and a final zero, such as "1.50" or ".0", but not "120".
		Pattern strPattern = Pattern.compile("\\d*\\.\\d*0");
        Matcher m = strPattern.matcher(which);
        	return m.matches();
        
	}
	
	public static String getGrouppedString(String which, int maxDigits, boolean isToCount){
		String result_;
		
		// Commas are stripped first so BigDecimal can parse the text and earlier grouping is not
		// carried over.
		which = which.replace(Character.toString (separator), "");
		
		if (which.contains("e") 
				|| which.contains("E")
				|| which.contains("\u221e")
				|| which.contains(Double.toString(Double.POSITIVE_INFINITY))){ 
			if (which.contains("E")){
				result_ = which.replace("E", "e");
			} else {
				result_ = which;
			}
		} else {
		
			// Kept as typed: formatting "3." or "1.50" through BigDecimal would drop the trailing
			// dot or zero, and with isToCount any text with a decimal mark is left alone.
			if(isLastZero(which) ||  which.endsWith(".") || which.endsWith(",")
					|| (isToCount && ( which.contains(".") || which.contains(",")))) {
				result_ = which;
			} else {
				which = Kostyl.longMinusToMinus(which);
				// Text that is still not a number makes the BigDecimal constructor throw
				// NumberFormatException; empty text has already become "0".
				result_ = CalcUtil.getGrouppedString(new BigDecimal(which), maxDigits);
			}
		}
		
		return result_;
	}
	
	/**
	 * maxDigits caps the fraction digits. Integer digits are all kept, so with 3, 12345 formats
	 * as "12,345". Grouping is always with commas and the decimal mark a dot, whatever the locale,
	 * so the text parses again after the commas are removed.
	 */
	public static String getGrouppedString(BigDecimal which, int maxDigits){
		String res;
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		nf.setMaximumFractionDigits(maxDigits);
		nf.setMaximumIntegerDigits(Math.max(maxDigits, which.precision() - which.scale()));
		nf.setGroupingUsed(true);

		res =  nf.format(which);
		
		if (res.contains("E")){
			res.replace("E", "e");
		}
		
		return res;
	}
	
	/**
	 * Collects the trailing run of digits, dots, commas, minus signs and 'e' from the end,
	 * reverses it and parses it, so "12+3.5" gives 3.5. An empty run, as in "12+", makes
	 * parseDouble throw NumberFormatException.
	 */
	public static double getLastDigit(String myString) {
		StringBuffer res = new StringBuffer();
		char currentChar;
		for (int i = myString.length()-1; i >= 0; i--) {
			currentChar = myString.charAt(i);
			if (Character.getType(currentChar) == Character.DECIMAL_DIGIT_NUMBER || currentChar == '.' || currentChar == ',' || currentChar =='-' || currentChar == 'e') {
				res.append(currentChar);
			} else {
				break;
			}
		}
		res.reverse();
		return Double.parseDouble(res.toString());
	}
	
	/**
	 * Deleting from the end keeps the lower indices valid; the run here excludes 'e', so "12+3.5"
	 * with "7" becomes "12+7".
	 */
	public static String replaceLastDigit(String myString, String newValue) {
		StringBuffer res = new StringBuffer(myString);
		char currentChar;
		for (int i = myString.length()-1; i >= 0; i--) {
			currentChar = myString.charAt(i);
			if (Character.getType(currentChar) == Character.DECIMAL_DIGIT_NUMBER || currentChar == '.' || currentChar == ',' || currentChar =='-' ) {
				res.deleteCharAt(i);
			} else {
				break;
			}
		}
		res.append(newValue);
		return res.toString();
	}
	
	public static boolean isLastDigitContaintDot(String myString) {
		StringBuffer res = new StringBuffer();
		char currentChar;
		for (int i = myString.length()-1; i >= 0; i--) {
			currentChar = myString.charAt(i);
			if (Character.getType(currentChar) == Character.DECIMAL_DIGIT_NUMBER || currentChar == '.' || currentChar == ',' || currentChar =='-') {
				res.append(currentChar);
			} else {
				break;
			}
		}
		String result = res.toString();
		return result.contains(".") || result.contains(",");
	}	
	
	public static String addCharsAt(String s, int pos, String toAdd) {
		StringBuffer buf = new StringBuffer(s.length() + toAdd.length());
		buf.append(s.substring(0, pos)).append(toAdd).append(s.substring(pos));
		return buf.toString();
	}
	
	
	/**
	 * pos is one-based here, unlike its neighbours: removeCharsAt("abcd", 2, 1) gives "acd".
	 */
	public static String removeCharsAt(String s, int pos, int count) {
		StringBuffer buf = new StringBuffer(s.length() - count);
		buf.append(s.substring(0, pos-1)).append(s.substring(pos-1 + count));
		return buf.toString();
	}
	
	public static String replaceCharAt(String s, int pos, char c) {
		StringBuffer buf = new StringBuffer(s);
		buf.setCharAt(pos, c);
		return buf.toString();
	}
	
	public static String removeCharAt(String s, int pos) {
		StringBuffer buf = new StringBuffer(s.length() - 1);
		buf.append(s.substring(0, pos)).append(s.substring(pos + 1));
		return buf.toString();
	}
	
	public static boolean isOperator(String text){
		return text.length() == 1 && isOperator(text.charAt(0));
	}
	public static boolean isOperator(char c) {
	    return "+-×÷/*".indexOf(c) != -1;
	}
	
	public static String getAppVersion(Context context) {
	    String version = "0";
	    try {
	        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        version = pi.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    return version;
	}
}
