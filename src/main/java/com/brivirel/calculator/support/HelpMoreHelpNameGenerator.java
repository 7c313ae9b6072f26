/*
 * A HelpNameGenerator that prints the language code to standard output and returns it unchanged.
 */
package com.brivirel.calculator.support;

import com.brivirel.help.HelpNameGenerator;

public class HelpMoreHelpNameGenerator extends HelpNameGenerator {

	public HelpMoreHelpNameGenerator(String baseUrl, String assetsPrefix) {
		super(baseUrl, assetsPrefix);
	}

	@Override
	public String normalizeLanguage(String lang) {
		System.out.println("!!! lang " + lang);
		return lang;
	}
}
