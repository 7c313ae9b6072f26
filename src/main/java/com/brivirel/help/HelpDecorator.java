/*
 * Assembles the help screen in code as a RelativeLayout. The header is pinned to the top and the
 * bottom bar to the bottom, and a middle area holding the WebView sits between them through id
 * rules. Button labels come from the default locale's language via a small table with an English
 * fallback. The three stylize hooks run only after every view exists, so an override can find the
 * buttons and the WebView by their ids.
 */
package com.brivirel.help;

import android.content.Context;
import android.view.ViewGroup;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.Locale;

/**
 * Builds the help screen: a header on top, the WebView (id 50) in the middle and a bottom bar with
 * the Help (id 10) and More (id 30) buttons. Subclasses restyle each part in the stylize methods.
 */
public class HelpDecorator {
	/**
	 * The middle area's BELOW and ABOVE rules refer to these ids, so they are set on the header
	 * and the bottom bar.
	 */
	private static final int ID_HEADER = 60;
	private static final int ID_BOTTOM = 70;
	/**
	 * Each row holds a language code, the Help label and the More label; label returns column 1 or
	 * 2 of the first row whose code matches.
	 */
	private static final String[][] LABELS = {
			{"ru", "Помощь", "Ещё"}, {"fr", "Aide", "Plus"}, {"de", "Hilfe", "Mehr"},
			{"it", "Aiuto", "Altro"}, {"es", "Ayuda", "Más"}, {"nl", "Help", "Meer"},
			{"tr", "Yardım", "Daha fazla"}, {"zh", "帮助", "更多"}, {"ar", "مساعدة", "المزيد"},
			{"th", "ช่วยเหลือ", "เพิ่มเติม"}};

	protected final Context mContext;

	public HelpDecorator(Context context) {
		mContext = context;
	}

	public RelativeLayout createMainLayout() {
		RelativeLayout main = new RelativeLayout(mContext);

		RelativeLayout header = new RelativeLayout(mContext);
		header.setId(ID_HEADER);
		RelativeLayout.LayoutParams lpHeader = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpHeader.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		main.addView(header, lpHeader);

		RelativeLayout bottom = new RelativeLayout(mContext);
		bottom.setId(ID_BOTTOM);
		RelativeLayout.LayoutParams lpBottom = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		main.addView(bottom, lpBottom);
		// Only the language part of the default locale counts, so any region of a listed language
		// gets that language's labels.
		String lang = Locale.getDefault().getLanguage();
		addButton(bottom, 10, getHelpLabel(lang), RelativeLayout.ALIGN_PARENT_LEFT);
		addButton(bottom, 30, getMoreLabel(lang), RelativeLayout.ALIGN_PARENT_RIGHT);

		RelativeLayout middle = new RelativeLayout(mContext);
		// The MATCH_PARENT height is held by the BELOW and ABOVE rules to the space between the
		// header and the bottom bar.
		RelativeLayout.LayoutParams lpMiddle = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lpMiddle.addRule(RelativeLayout.BELOW, ID_HEADER);
		lpMiddle.addRule(RelativeLayout.ABOVE, ID_BOTTOM);
		main.addView(middle, lpMiddle);
		WebView webView = new WebView(mContext);
		webView.setId(50);
		middle.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Stylizing comes last, so overrides see the finished tree.
		stylizeHeaderLayout(header);
		stylizeMiddleLayout(middle);
		stylizeBottom(bottom);
		return main;
	}

	private void addButton(RelativeLayout bar, int id, String label, int side) {
		Button button = new Button(mContext);
		button.setId(id);
		button.setText(label);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(side);
		bar.addView(button, lp);
	}

	/**
	 * Empty hook; a subclass fills or restyles the header here.
	 */
	public void stylizeHeaderLayout(View header) {
	}

	/**
	 * Pages run their own scripts, which read the screen through the AndroidFunction interface.
	 */
	public void stylizeMiddleLayout(View middleLayout) {
		((WebView) middleLayout.findViewById(50)).getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * Empty hook; buttons 10 and 30 are already in the bar when it runs.
	 */
	public void stylizeBottom(View bottomLayout) {
	}

	public static String getHelpLabel(String lang) {
		return label(lang, 1, "Help");
	}

	public static String getMoreLabel(String lang) {
		return label(lang, 2, "More");
	}

	/**
	 * Linear search over the table: de gives Hilfe and Mehr, while an unlisted code such as pt
	 * falls back to the English text.
	 */
	private static String label(String lang, int column, String english) {
		for (String[] row : LABELS) {
			if (row[0].equals(lang)) {
				return row[column];
			}
		}
		return english;
	}
}
