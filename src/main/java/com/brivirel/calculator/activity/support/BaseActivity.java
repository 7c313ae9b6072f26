/*
 * Forwards activity lifecycle callbacks to the app's shared helpers, so every subclass reports to
 * them without code of its own. Creation and destruction go to ExtensionManager. Resume and pause
 * go to AppMessagesHelper and ExtensionManager. Start and stop go to the EasyTracker analytics
 * tracker, FlurryHelper and ExtensionManager.
 */
package com.brivirel.calculator.activity.support;

import android.app.Activity;
import android.os.Bundle;

import com.brivirel.calculator.support.AppMessagesHelper;
import com.brivirel.calculator.support.FlurryHelper;
import com.brivirel.calculator.xternal.ExtensionManager;
import com.google.analytics.tracking.android.EasyTracker;

public class BaseActivity extends Activity {


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExtensionManager.onActivityCreate(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        AppMessagesHelper.onActivityResume(this);
        ExtensionManager.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        // onPause and onDestroy notify the helpers before calling super, while the other callbacks
        // call super first.
        AppMessagesHelper.onActivityPause(this);
        ExtensionManager.onActivityPause(this);
        super.onPause();
    }

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		FlurryHelper.onStart(this);
		ExtensionManager.onActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		FlurryHelper.onStop(this);
		ExtensionManager.onActivityStop(this);
	}

	@Override
	protected void onDestroy() {
        ExtensionManager.onActivityDestroy(this);
		super.onDestroy();
	}

}
