/*
 * Each time a screen resumes in a build that is not upgraded, wraps the activity's single content
 * view in a vertical column with a fixed-height banner beneath it, and records the banner in a
 * static list. Destroying the activity drops its banner from the list. Once the upgrade is set,
 * tryToHide removes every recorded banner from its column.
 */
package com.brivirel.calculator.xternal.advert;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivirel.calculator.CalcApplication;
import com.brivirel.calculator.utils.Prefs;
import com.brivirel.calculator.xternal.ExtensionManager;

import java.util.ArrayList;

/**
 * The advert module. While the build is not upgraded each screen shows the free build's banner
 * below its content, so it covers no control. The banner is a plain placeholder standing in for
 * the ad network, which is not part of this build.
 */
public class AdvertisingManager extends ExtensionManager.Extension {
	private static final String BANNER_TAG = "advert_banner";
	private static final int BANNER_HEIGHT_DP = 50;
	/**
	 * Banners of the screens shown so far; filled on resume and emptied on destroy and by
	 * tryToHide.
	 */
	private static final ArrayList<View> sBanners = new ArrayList<View>();

	@Override
	public void onActivityResume(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// After wrapping, the content still has one child, the column, so the tag check is what
		// stops a second wrap on later resumes; content with zero or several children is left
		// alone.
		if (Prefs.isUpgraded(activity) || content.getChildCount() != 1 || content.findViewWithTag(BANNER_TAG) != null) {
			return;
		}
		View screen = content.getChildAt(0);
		content.removeView(screen);
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		// A height of 0 with weight 1 gives the screen all the height left above the banner.
		column.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		TextView banner = new TextView(activity);
		banner.setTag(BANNER_TAG);
		banner.setText("Advertisement");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.rgb(0x1E, 0x3A, 0x8A));
		// Converts 50 dp to pixels: at density 2 that is 100 px.
		int height = (int) (BANNER_HEIGHT_DP * activity.getResources().getDisplayMetrics().density);
		column.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		content.addView(column);
		sBanners.add(banner);
	}

	@Override
	public void onActivityDestroy(Activity activity) {
		View banner = activity.getWindow().getDecorView().findViewWithTag(BANNER_TAG);
		// Removing null, when the screen had no banner, leaves the list unchanged.
		sBanners.remove(banner);
	}

	/**
	 * Removes every banner shown, once the build is upgraded.
	 */
	public static void tryToHide() {
		if (!Prefs.isUpgraded(CalcApplication.single())) {
			return;
		}
		// Only the banner leaves its column; the screen stays inside the column.
		for (View banner : sBanners) {
			((ViewGroup) banner.getParent()).removeView(banner);
		}
		sBanners.clear();
	}
}
