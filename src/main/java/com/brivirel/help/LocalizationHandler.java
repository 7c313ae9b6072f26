/*
 * A single callback that receives a language code together with the help screen's main layout.
 */
package com.brivirel.help;

import android.view.View;

/**
 * Relabels the help screen for a language.
 */
public interface LocalizationHandler {
	void onLocaleChanged(String lang, View mainLayout);
}
