/*
 * Static getters and setters over one private SharedPreferences file, "CalcPrefs". Every setter
 * writes with commit(), which blocks until the write finishes, and every getter returns a fixed
 * default when its key is absent. Methods without a Context argument use the application singleton
 * instead. Keys can be shared: both skin setters write "skin", though the two skin getters default
 * differently.
 */
package com.brivirel.calculator.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivirel.calculator.CalcApplication;
import com.brivirel.calculator.config.DeviceConfig;
import com.brivirel.calculator.support.AppMessagesHelper;

public class Prefs {
	
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000.
	 */
	private static final long DAY_INTERVAL = 86400000L;
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("CalcPrefs", Context.MODE_PRIVATE);
	}

	public static boolean isSoundDisabled(Context context) {
		// Sound is off by default unless the device config reports isKindle1, where it defaults to
		// on.
		if (!DeviceConfig.getConfig().isKindle1()) {
			return getPrefs(context).getBoolean("isSoundDisabled", true);
		} else {
			return getPrefs(context).getBoolean("isSoundDisabled", false);
		}
		
	}

	public static void setSoundDisabled(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("isSoundDisabled", value).commit();
	}

	public static boolean isHistoryDisabled(Context context) {
		return getPrefs(context).getBoolean("isHistoryDisabled", false);
	}
	
	public static void setHistoryDisabled(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("isHistoryDisabled", value).commit();
	}

	public static void setDefaultSkin(Context context, String skinName) {
		getPrefs(context).edit().putString("skin", skinName).commit();
	}

	public static String getDefaultSkin(Context context) {
		return getPrefs(context).getString("skin", "default");
	}
	
	public static void setSnapTime(Context context, long time) {
		getPrefs(context).edit().putLong("snap", time).commit();
	}
	
	public static long getSnapTime(Context context) {
		return getPrefs(context).getLong("snap", 0);
	}
	
	public static void setUpgraded(Context context) {
		getPrefs(context).edit().putBoolean("isUpgraded", true).commit();		
        // The flag is committed before reinit runs, so anything reinit reads from these prefs
        // already sees isUpgraded as true; the context argument is used only for the write.
        AppMessagesHelper.reinit(CalcApplication.single(), CalcApplication.single().getDeviceConfig());
	}

	public static boolean isUpgraded(Context context) {
		return getPrefs(context).getBoolean("isUpgraded", false);
	}
		
	public static void setCurrentSkin(Context context, String skinName) {
		getPrefs(context).edit().putString("skin", skinName).commit();
	}

	public static String getCurrentSkin(Context context) {
		// Returns null, not "default", when no skin has been stored.
		return getPrefs(context).getString("skin", null);
	}
	
	public static String getPurchasedSkus(Context context) {
		return getPrefs(context).getString("sku_purchased", "");
	}
	
	/**
	 * Stores a comma-separated list and skips any sku already present, ignoring case: with "a,b"
	 * stored, adding "B" changes nothing and adding "c" stores "a,b,c".
	 */
	public static void addPurchasedSku(Context context, String sku) {
		String alreadyPurchased = getPurchasedSkus(context);

		if (alreadyPurchased.length() == 0) {
			getPrefs(context).edit().putString("sku_purchased", sku).commit();						
		} else {
			// check records
			String[] skus = alreadyPurchased.split(",");

			boolean hasRecords = false;
			for (String s : skus) {
				if (s.equalsIgnoreCase(sku)) {
					hasRecords = true;
					break;
				}
			}
			
			if (!hasRecords) {
				getPrefs(context).edit().putString("sku_purchased", alreadyPurchased + "," + sku).commit();
			}
		}
	}
	
	public static String getUserId() {
		return getPrefs(CalcApplication.single()).getString("amazonUid", null);
	}

	public static boolean hasUserId() {
		return getPrefs(CalcApplication.single()).getString("amazonUid", null) != null;
	}

	public static void setUserId(String value) {
		// Under the SharedPreferences contract, putting null removes the key, so hasUserId then
		// returns false.
		getPrefs(CalcApplication.single()).edit().putString("amazonUid", value).commit();
	}
	
	public static int getAppRuns(Context context) {
		// The app run count lives under the "show_tutorial" key and starts at 0.
		return getPrefs(context).getInt("show_tutorial", 0);
	}
	
	public static void increaseAppRuns(Context context) {
		// A read followed by a separate write; the first call stores 1.
		int app_runs = getPrefs(context).getInt("show_tutorial", 0);		
			app_runs++;
			getPrefs(context).edit().putInt("show_tutorial", app_runs).commit();
	}
	
	public static void setUpgradedToVersion(Context context, String ver) {
		getPrefs(context).edit().putString("isUpgradedToVer", ver).commit();
	}

	public static String getUpgradedVer(Context context) {
		// Empty string when no upgrade version was ever stored.
		return getPrefs(context).getString("isUpgradedToVer", ""); 
	}
	
	public static CalcApplication.DegreeMode getDegreeMode(Context context) {
		// Stored as 0 for DEGREE and 1 for RAD; any value other than 0 reads back as RAD, and an
		// absent key means DEGREE.
		int mode = getPrefs(context).getInt("degreemode", 0);
		
		return mode == 0 ? CalcApplication.DegreeMode.DEGREE : CalcApplication.DegreeMode.RAD;
	}
	
	public static void setDegreeMode(Context c, CalcApplication.DegreeMode degreeMode) {
		int val = degreeMode == CalcApplication.DegreeMode.DEGREE ? 0 : 1;
		getPrefs(c).edit().putInt("degreemode", val).commit();
	}
	
	public static void setIsMemory(boolean isMemory) {
		getPrefs(CalcApplication.single()).edit().putBoolean("pref_is_memory", isMemory).commit();
	}
	
	public static boolean isMemory() {
		return getPrefs(CalcApplication.single()).getBoolean("pref_is_memory", false);
	}

	public static void setMemory(String memory) {
		getPrefs(CalcApplication.single()).edit().putString("pref_memory", memory).commit();
	}
	
	public static void setClearExpression(boolean clear) {
		getPrefs(CalcApplication.single()).edit().putBoolean("pref_clear_expression", clear).commit();
	}

	public static String getMemory() {
		// Defaults to "0" when no memory value was saved.
		return getPrefs(CalcApplication.single()).getString("pref_memory", "0");
	}
	
	public static boolean getClearExpression() {
		return getPrefs(CalcApplication.single()).getBoolean("pref_clear_expression", false);
	}

	public static void setIsSecondMode(boolean isSecond) {
		getPrefs(CalcApplication.single()).edit().putBoolean("pref_is_second_mode", isSecond).commit();
	}

	public static boolean isSecondMode() {
		return getPrefs(CalcApplication.single()).getBoolean("pref_is_second_mode", false);
	}
}
