/*
 * Abstract base for calculator screens. On create it gets a Google Analytics tracker, and on each
 * start it sends an app-view hit carrying a screen name plus campaign or referral fields taken
 * from the launching intent's data URI. It builds the options menu and routes each pick to a
 * settings screen, an info dialog or a help screen, logging the pick to Flurry. The info dialog is
 * built through the activity's managed-dialog mechanism. Subclasses also inherit the lifecycle
 * forwarding of BaseActivity.
 */
package com.brivirel.calculator.activity.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brivirel.calculator.activity.ActivityHelpMore;
import com.brivirel.calculator.activity.SettingsActivity;
import com.brivirel.calculator.config.Const;
import com.brivirel.calculator.config.DeviceConfig;
import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.support.FlurryHelper;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Map;

public abstract class CalcActivity extends BaseActivity {
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; DIALOG_INFO is protected, so
	 * subclasses can show the info dialog as well.
	 */
	protected final static int DIALOG_INFO = 100;
	private final static int DIALOG_SETTINGS = 1001;
    /**
     * Set in onCreate, which the lifecycle runs before onStart, where the tracker is used.
     */
    private Tracker mTracker;

	/**
	 * Id of the most recent dialog built by onCreateDialog, or 0 until one is built.
	 */
	protected int mDialogID = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Get the Google Analytics tracker.
        GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
        mTracker = ga.getTracker("UA-XXXXXXXX-X");
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Set screen name.
        mTracker.set("&cd", "Calc Screen");
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // A launch without data gives a null URI, for which getReferrerMapFromUri returns an empty
        // map, so the hit then carries only the screen name.
        mTracker.send(MapBuilder.createAppView().setAll(getReferrerMapFromUri(uri)).build());

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The three items are added only when the device config returns true; returning false
		// tells Android not to show the menu at all.
		boolean supported = DeviceConfig.getConfig().isNeedToHideAboutButton();
		if (supported) {
            menu.add(1000, Const.MENU_SETTINGS, 1, "Settings").setIcon(R.drawable.icn_menu_settings);
			menu.add(1000, Const.MENU_ABOUT, 2, "Info").setIcon(R.drawable.icn_menu_about);
            menu.add(1000, Const.MENU_HELP, 3, "Help").setIcon(R.drawable.icn_menu_help);
		}
		return supported;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Ids match those given in onCreateOptionsMenu. Only Settings returns true.
        switch (item.getItemId()) {
            case Const.MENU_SETTINGS: {
                showSettings();
                FlurryHelper.logEvent(FlurryHelper.SETTINGS_CLICKED);
            }
            return true;
            case Const.MENU_ABOUT:
                showDialog(DIALOG_INFO);
                FlurryHelper.logEvent(FlurryHelper.INFO_CLICKED);
                break;
            // Any id other than Settings and About, including Help, is logged as a help click and
            // opens the help screen.
            default:
                FlurryHelper.logEvent(FlurryHelper.HELP_CLICKED);
                pushIntent(item.getItemId());
                return false;
        }
        return false;
    }

    protected void pushIntent(int intentId) {
        Intent intent = new Intent(this, ActivityHelpMore.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an ActivityHelpMore already in the task and closes the
        // activities above it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void showSettings() {
        // Settings is routed through a dialog id, so that onCreateDialog is the place that
        // launches SettingsActivity.
        showDialog(DIALOG_SETTINGS);
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Recorded for every id, including ids that are passed on to super.
		this.mDialogID = id;

		switch (id) {
		case DIALOG_INFO:	
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_info2, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			builder.setCancelable(true);

			try {
				// If the package lookup or the version view fails, the stack trace is printed and
				// the dialog is still built, only without the version text.
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

				TextView tv = (TextView) layout.findViewById(R.id.version);
				tv.setText(getString(R.string.info_version_stub) + " " + pInfo.versionName);

			} catch (Exception e) {
				e.printStackTrace();
			}
			
            Button btnClose = (Button) layout.findViewById(R.id.close);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismissDialog keeps the managed dialog, so a later showDialog(DIALOG_INFO)
                    // reuses it without calling onCreateDialog again.
                    dismissDialog(DIALOG_INFO);
                }
            });
			

			// The inflated layout is shown in a Dialog using MyDialogTheme, with a transparent
			// window background so that only the layout's own drawing shows.
			dialog = new Dialog(this, R.style.MyDialogTheme);
			dialog.setContentView(layout);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			// size the dialog window to its content
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

			break;
            case DIALOG_SETTINGS:
                // No dialog is built for this id; the settings screen is a separate activity, and
                // null is returned.
                startActivity(new Intent(this, SettingsActivity.class));
                break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

    /**
     * Package-private; builds the campaign fields that onStart merges into the app-view hit.
     */
    Map<String, String> getReferrerMapFromUri(Uri uri) {
        MapBuilder paramMap = new MapBuilder();
        if(uri == null) {
            return paramMap.build();
        }
        // If no source parameter, set authority to source and medium to "referral".
        if (uri.getQueryParameter("utm_source") != null) {
            // With a utm_source parameter present, MapBuilder parses the utm campaign parameters
            // from the full URI string.
            paramMap.setCampaignParamsFromUrl(uri.toString());
        } else if (uri.getAuthority() != null) {
            paramMap.set("&cm", "referral");
            paramMap.set("&cs", uri.getAuthority());
        }
        return paramMap.build();
    }

}
