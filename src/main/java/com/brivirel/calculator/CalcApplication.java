/*
 * Holds the process-wide application state: a static instance reachable through single(), the
 * DeviceConfig built at startup, a lazily created SkinManager, and the angle mode, which is kept
 * only in Prefs and is read or written there on every call. onCreate stores the instance and
 * initialises the config first. It then starts helper setup on a background thread and, for
 * upgraded installs when the default market is AMAZON, registers the ad library on the main
 * thread.
 */
package com.brivirel.calculator;

import android.app.Application;

import com.amazon.device.ads.AdRegistration;
import com.brivirel.calculator.config.Const;
import com.brivirel.calculator.config.DeviceConfig;
import com.brivirel.calculator.skin.SkinManager;
import com.brivirel.calculator.support.AppMessagesHelper;
import com.brivirel.calculator.support.FlurryHelper;
import com.brivirel.calculator.support.HelpMoreHelper;
import com.brivirel.calculator.utils.Prefs;
import com.brivirel.calculator.xternal.ExtensionManager;

public class CalcApplication extends Application {

    public enum DegreeMode {RAD, DEGREE};

    private static CalcApplication sInstance;
    private DeviceConfig mConfig;
    private SkinManager mSkinManager;

    @Override
    public void onCreate() {
        // Set first so that single() and getConfig() work for the code below and for the
        // background thread.
        sInstance = this;
        
        mConfig = new DeviceConfig();
        // Initialised before the thread starts because the helpers it runs receive this config.
        mConfig.init(this);           
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {                              
                    try {
                        HelpMoreHelper.init(getApplicationContext(), mConfig);
                        AppMessagesHelper.init(CalcApplication.this, mConfig);
                        ExtensionManager.onApplicationCreate(CalcApplication.this);
                    } catch (Exception e) {}
                }
            });
            t.start();        
            
            if (Prefs.isUpgraded(single())) {
                if (Const.DEFAULT_MARKET == DeviceConfig.Market.AMAZON) {
                  AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
                  AdRegistration.registerApp(this);                
                }
            }
            
        } catch (Exception e) {          
        }
    }

    public final static CalcApplication single() {
        return sInstance;
    }
    
    /**
     * Relies on getSkinManager having run first, since that is the only place mSkinManager is
     * created.
     */
    public void updateSkins() {
        mSkinManager.init(this);       
    }
    
    public SkinManager getSkinManager() {
        if (mSkinManager == null) {
            mSkinManager = new SkinManager(this);
        }        
        return mSkinManager;
    }
    
    /**
     * Sets the stored mode to DEGREE whatever its current value.
     */
    public void resetDegreeMode() {
        setDegreeMode(DegreeMode.DEGREE);
    }
    
    /**
     * Flips the mode and stores it, logging the mode it switches to.
     */
    public void switchDegree() {
        if (getDegreeMode() == DegreeMode.RAD) {
            FlurryHelper.logEvent(FlurryHelper.DEG);
            setDegreeMode(DegreeMode.DEGREE);
        } else {
            FlurryHelper.logEvent(FlurryHelper.RAD);
            setDegreeMode(DegreeMode.RAD);
        }
    }

    public DeviceConfig getDeviceConfig() {
        return mConfig;
    }

    public static DeviceConfig getConfig() {        
        return single().getDeviceConfig();
    }
    
    private void setDegreeMode(DegreeMode mode) {
        Prefs.setDegreeMode(this, mode);
    }
    
    public DegreeMode getDegreeMode() {
        return Prefs.getDegreeMode(this);
    }      


}
