/*
 * Builds the calculator screen around one CalcExpression: the display and history line listen to
 * it, a CalcController edits it from key clicks, and a SkinProcessor and SoundPlayer serve the
 * keyboard. onCreate restores the expression from the saved state before attaching the listeners,
 * and onSaveInstanceState writes it back. The 2nd, degree, settings and about buttons are handled
 * here, and every other key goes to the controller. onResume rebuilds the screen when the applied
 * skin has changed; otherwise it refreshes the sound mode, the history visibility and the
 * selection.
 */
package com.brivirel.calculator.activity;

import android.os.Bundle;
import android.view.View;

import com.brivirel.calculator.CalcApplication;
import com.brivirel.calculator.CalcController;
import com.brivirel.calculator.CalcExpression;
import com.brivirel.calculator.CalcHistory;
import com.brivirel.calculator.SoundPlayer;
import com.brivirel.calculator.activity.support.CalcActivity;
import com.brivirel.calculator.config.DeviceConfig;
import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.skin.SkinManager;
import com.brivirel.calculator.skin.SkinProcessor;
import com.brivirel.calculator.support.AppMessagesHelper;
import com.brivirel.calculator.support.FlurryHelper;
import com.brivirel.calculator.ui.CalcButton;
import com.brivirel.calculator.ui.CalcDegreeIndicator;
import com.brivirel.calculator.ui.CalcDisplay;
import com.brivirel.calculator.ui.CalcHistoryDisplay;
import com.brivirel.calculator.ui.KeyboardLayout;
import com.brivirel.calculator.utils.Prefs;

import java.util.ArrayList;

/**
 * The calculator screen: joins the display, history line, degree indicator and keyboard to one
 * expression and its controller.
 */
public class ActivityCalculator extends CalcActivity implements View.OnClickListener {
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate, so the two sides read and write the
	 * same entries.
	 */
	private static final String STATE_EXPRESSION = "expression";
	private static final String STATE_ARGUMENT = "argument";
	private static final String STATE_RESULT = "result";

	// The expression holds its listeners weakly, so the screen keeps them.
	private CalcExpression mExpression;
	private CalcController mController;
	private CalcDisplay mDisplay;
	private CalcHistoryDisplay mHistoryDisplay;
	private CalcDegreeIndicator mDegreeIndicator;
	private SkinProcessor mSkinProcessor;
	private SoundPlayer mSoundPlayer;
	/**
	 * The skin applied when this screen was built; onResume compares it by reference with the
	 * current one.
	 */
	private SkinManager.Skin mSkin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSkin = SkinManager.getCurrentAppliedSkin();
		setContentView(R.layout.activity_skin_default);
		mDisplay = (CalcDisplay) findViewById(R.id.display);
		mHistoryDisplay = (CalcHistoryDisplay) findViewById(R.id.historyDisplay);
		mDegreeIndicator = (CalcDegreeIndicator) findViewById(R.id.degreeIndicator);
		KeyboardLayout keyboard = (KeyboardLayout) findViewById(R.id.cmpKeyboard);

		CalcHistory history = new CalcHistory();
		mExpression = new CalcExpression();
		mExpression.setHistory(history);
		mExpression.setDisplay(mDisplay);
		mDisplay.setDisplayOrientation(getResources().getConfiguration().orientation);
		// getBoolean yields false when the key is absent, so a bundle without it takes the setData
		// branch.
		if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESULT)) {
			// The history that marks a result is not kept: as with a random number, an operator
			// continues from it and a digit starts anew.
			mExpression.setRandArgument(savedInstanceState.getString(STATE_ARGUMENT));
		} else if (savedInstanceState != null) {
			mExpression.setData(savedInstanceState.getString(STATE_EXPRESSION), savedInstanceState.getString(STATE_ARGUMENT));
		}
		// The listeners join only after the saved data is set, and init then hands each view the
		// restored expression.
		mExpression.addChangeLister(mDisplay);
		mExpression.addChangeLister(mHistoryDisplay);
		// The display fits its text from this base size down.
		mDisplay.setTextSize(48);
		mDisplay.init(mExpression);
		mHistoryDisplay.init(mExpression);

		// The controller receives the same CalcHistory instance that the expression holds.
		mController = new CalcController(mExpression, history);
		mController.setActivity(this);
		mController.setViews(mDisplay, (CalcButton) findViewById(R.id.c));

		// Only direct children of the keyboard that are CalcButtons get this screen as their
		// listener and go into the id list; a key nested in a further group is neither wired nor
		// passed to SkinProcessor.
		ArrayList<Integer> keys = new ArrayList<Integer>();
		for (int i = 0; i < keyboard.getChildCount(); i++) {
			View key = keyboard.getChildAt(i);
			if (key instanceof CalcButton) {
				keys.add(key.getId());
				key.setOnClickListener(this);
			}
		}
		// Unboxes the ids into the int array that SkinProcessor takes, keeping the keyboard's
		// child order.
		int[] keyIds = new int[keys.size()];
		for (int i = 0; i < keyIds.length; i++) {
			keyIds[i] = keys.get(i);
		}
		mSkinProcessor = new SkinProcessor(this, keyIds);
		mSoundPlayer = new SoundPlayer(this);
		mDegreeIndicator.showMode();

		View settings = findViewById(R.id.btn_settings);
		View about = findViewById(R.id.btn_about);
		// When the device config hides them, both buttons are gone and get no listener, so onClick
		// never sees their ids.
		if (DeviceConfig.getConfig().isNeedToHideAboutButton()) {
			settings.setVisibility(View.GONE);
			about.setVisibility(View.GONE);
		} else {
			settings.setOnClickListener(this);
			about.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_settings:
			showSettings();
			FlurryHelper.logEvent(FlurryHelper.SETTINGS_CLICKED);
			break;
		case R.id.btn_about:
			showDialog(DIALOG_INFO);
			FlurryHelper.logEvent(FlurryHelper.INFO_CLICKED);
			break;
		case R.id.func2nd:
			mSoundPlayer.playClick();
			// The stored second-function flag flips before SkinProcessor is asked to refresh the
			// keys that depend on it.
			Prefs.setIsSecondMode(!Prefs.isSecondMode());
			mSkinProcessor.invalidate2NdStateButtons();
			FlurryHelper.logEvent(FlurryHelper.FUNC2ND);
			break;
		case R.id.funcDeg:
			mSoundPlayer.playClick();
			// The degree mode is kept in CalcApplication; the indicator is shown again after the
			// switch.
			CalcApplication.single().switchDegree();
			mDegreeIndicator.showMode();
			break;
		default:
			mSoundPlayer.playClick();
			mController.onClick(v);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A skin changed elsewhere forces a rebuild; returning skips the refresh, because the
		// recreated screen passes through onResume again.
		if (SkinManager.getCurrentAppliedSkin() != mSkin) {
			recreate();
			return;
		}
		mSoundPlayer.checkSoundMode(this);
		// History visibility is read again on every resume, so a change in settings shows on
		// return; INVISIBLE keeps the line's space in the layout.
		mHistoryDisplay.setVisibility(Prefs.isHistoryDisabled(this) ? View.INVISIBLE : View.VISIBLE);
		mHistoryDisplay.renderControl();
		AppMessagesHelper.allowShowMessages();
		mController.restoreSelection();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A finished calculation is saved with its result in the argument slot, and STATE_RESULT
		// tells onCreate to restore it through setRandArgument rather than setData.
		boolean done = mExpression.getHistory().isLastElementEquals();
		outState.putBoolean(STATE_RESULT, done);
		outState.putString(STATE_EXPRESSION, mExpression.getExpression());
		outState.putString(STATE_ARGUMENT, done ? mExpression.getResult() : mExpression.getArgument());
	}

	@Override
	protected void onDestroy() {
		mSoundPlayer.release();
		super.onDestroy();
	}
}
