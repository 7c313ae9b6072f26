/*
 * Wraps an application Context and answers device and app queries: orientation, version name and
 * code, a device identifier, language, connectivity and screen size. Callers reach it through one
 * process-wide instance, which produceNewInstance replaces on every call and getInstance returns,
 * so getInstance yields null until produceNewInstance has run at least once.
 */
package com.brivirel.appmessages;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

/**
 *  Singleton class for getting device / application info
 * **/
final class AppMessagesUtil {
	/**
	 * Shared instance, set only by produceNewInstance; SDCardVault reads it through getInstance.
	 */
	private static AppMessagesUtil instance;
	private Context mAppContext;
		
	AppMessagesUtil(Context context){
		mAppContext = context;
	}
	/**
	 * Each call builds a new object and replaces the shared one, so callers still holding the old
	 * object keep the old context.
	 */
	static AppMessagesUtil produceNewInstance(Context context){
		instance = new AppMessagesUtil(context);
		return instance;
	}
	static AppMessagesUtil getInstance(){
		return instance;
	}
		
	int getOrientation(){
		return mAppContext.getResources().getConfiguration().orientation; 
	}
	
	String getAppVersion(){
		// Stays "0" when looking up this app's own package throws NameNotFoundException.
		String version = "0"; //$NON-NLS-1$
        try { 
            PackageManager pm = mAppContext.getPackageManager(); 
            version = pm.getPackageInfo(mAppContext.getPackageName(), 0).versionName; 
        } catch (PackageManager.NameNotFoundException e) { 
        }
        return version;
	}

	int getAppCode(){
		// Stays 0 when the package lookup fails.
		int code = 0; 
        try { 
            PackageManager pm = mAppContext.getPackageManager(); 
            code = pm.getPackageInfo(mAppContext.getPackageName(), 0).versionCode; 
        } catch (PackageManager.NameNotFoundException e) { 
        }
        return code;
	}
	
	/**
	 * Tries sources in order: Wi-Fi MAC, then telephony device ID, then ANDROID_ID, moving on when
	 * a value is null or empty. The last value is returned unchecked. SDCardVault builds its file
	 * name from this result, so a change of source changes that file name.
	 */
	String getDeviceID() {
		WifiManager wifiMan = (WifiManager)mAppContext.getSystemService(Context.WIFI_SERVICE);
		String MAC = wifiMan.getConnectionInfo().getMacAddress();
		if (MAC == null || MAC.length() == 0) {
			// no MAC address - try the telephony device ID
			TelephonyManager tm = ((TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE));
			MAC = tm.getDeviceId();
			if (MAC != null && MAC.length() != 0) {
				return MAC;
			}
			// havent got anything, will use android_id
			MAC = Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return MAC;
	}
    
    String getLanguage(){
        // Language code from the resource configuration only, e.g. "en", while
        // getLanguageWithCountry uses the default Locale and gives e.g. "en_US".
        return mAppContext.getResources().getConfiguration().locale.getLanguage();
    }
    
    String getLanguageWithCountry(){
        return Locale.getDefault().toString();
    }
    /***
     * Chacks for network availability (@link android.Manifest.permission#ACCESS_NETWORK_STATE ACCESS_NETWORK_STATE needed
     * @return true in case of network is available
     */
    boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager)mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network means offline; a network that is still connecting counts as
        // online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
     /***
      * Returns device resolution in format XXXxYYY (widthxheight)
      * @return String
      */
    String getResolution(){
		WindowManager wm = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		String resolution;
		// From API level 13, getSize fills a Point; older levels use the width and height getters.
		// Either branch gives e.g. "720x1280".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) 
		{
			Point size = new Point();
			display.getSize(size);
			resolution = size.x+"x"+size.y;
		} 
		else 
		{
			resolution = display.getWidth()+"x"+display.getHeight();
		}
		return resolution;
    }

    
}
