/*
 * Derives page file names, asset paths and download URLs from a language code: the code is first
 * narrowed to one of six supported languages, then formatted into a help_ or more_ HTML name and
 * appended to the configured base strings.
 */
package com.brivirel.help;

public class HelpNameGenerator {

	private static final String HELP_BASE = "help_%s.html";
	private static final String MORE_BASE = "more_%s.html";

	private String mBaseRemoteUrl;
	private String mAssetBaseUrl;

	/**
	 * Both bases are prefixed exactly as given, so each needs its own trailing separator.
	 */
	public HelpNameGenerator(String baseRemoteUrl, String assetBaseUrl) {

		mBaseRemoteUrl = baseRemoteUrl;
		mAssetBaseUrl = assetBaseUrl;
	}

	public String getHelpRemoteUrl(String language) {
		return getHelpShortName(language) == null ? null : mBaseRemoteUrl + getHelpShortName(language);
	}
	
	public String getHelpAssetUrl(String language) {
		return mAssetBaseUrl + getHelpShortName(language);
	}
	
	public String getMoreRemoteUrl(String language) {
		return getMoreShortName(language) == null? null: mBaseRemoteUrl + getMoreShortName(language);
	}
	
	public String getMoreAssetUrl(String language) {
		return mAssetBaseUrl + getMoreShortName(language);
	}
	
	/**
	 * Any code other than ru, de, es, it or ja, including null, maps to en. Example: "pt" gives
	 * "en", so getHelpShortName("pt") is help_en.html.
	 */
	public String normalizeLanguage(String language) {
		return "ru".equals(language)? "ru": 
				"de".equals(language)? "de": 
					"es".equals(language)? "es": 
						"it".equals(language)? "it": 
							"ja".equals(language)? "ja": "en";
	}
	
	public String getHelpShortName(String language) {
		return String.format(HELP_BASE, normalizeLanguage(language));
	}
	
	public String getMoreShortName(String language) {
		return String.format(MORE_BASE, normalizeLanguage(language));
	}
}
