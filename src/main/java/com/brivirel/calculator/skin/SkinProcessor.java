/*
 * Sets the text of the activity's calculator buttons from their primary or secondary skin fields,
 * depending on the saved second-function mode. Buttons that have a second function are remembered
 * by view id in mButtons2nd, so invalidate2NdStateButtons can change their text when the mode
 * flips without searching the views again. The constructor and applySkin both run the same layout
 * pass.
 */
package com.brivirel.calculator.skin;

import com.brivirel.calctest.ui.CalcButton;
import com.brivirel.calculator.activity.ActivityCalculator;
import com.brivirel.calculator.utils.ALog;
import com.brivirel.calculator.utils.Prefs;

import java.io.File;
import java.util.Collection;
import java.util.TreeMap;

public class SkinProcessor {
	private TreeMap<Integer, CalcButton> mButtons2nd = new TreeMap<Integer, CalcButton>(); 
	private ActivityCalculator activity;

	public SkinProcessor(ActivityCalculator activity, int[] BUTTONSLIST) {
		this.activity = activity;

		Prefs.getUpgradedVer(activity);

		applyLayout(BUTTONSLIST);
	}

	/**
	 * Children are deleted before the entry itself because a directory must be empty to be
	 * removed; a plain file skips the loop.
	 */
	public static void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);

		fileOrDirectory.delete();
	}

	private void initPathes(String sourcePath) {
	}

	public void applySkin(String from, int[] BUTTONSLIST) {
		ALog.d("", "Loading graphics");
		initPathes(from);
		applyLayout(BUTTONSLIST);
	}

	/**
	 * Ids with no view in the activity are skipped. A button whose matching field is null, for
	 * example second mode on but secondarySkinId null, keeps its current text.
	 */
	private void applyLayout(int[] BUTTONSLIST) {
		for (int btn : BUTTONSLIST) {
			CalcButton button = (CalcButton) activity.findViewById(btn);
			if (button == null) {
				continue;
			}
			if (!button.isHasSecondFunction) {
				if (button.primarySkinId != null) {
					button.setText(button.primarySkinId);
				}
			} else {
				// Keyed by view id, so running the layout pass again replaces entries instead of
				// duplicating them.
				mButtons2nd.put(btn, button);
				if (!Prefs.isSecondMode() && button.primarySkinId != null) {
					button.setText(button.primarySkinId);
				} else if (button != null && Prefs.isSecondMode() && button.secondarySkinId != null) {
					button.setText(button.secondarySkinId);
				}
			}
		}
	}

	public void invalidate2NdStateButtons() {
		Collection<CalcButton> c = mButtons2nd.values();
		for (CalcButton button : c) {
			if (!Prefs.isSecondMode() && button.primarySkinId != null) {
				button.setText(button.primarySkinId);
			} else if (button != null && Prefs.isSecondMode() && button.secondarySkinId != null) {
				button.setText(button.secondarySkinId);
			}
		}
	}
}
