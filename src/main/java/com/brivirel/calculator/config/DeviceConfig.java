/*
 * Detects device traits once and caches them for the rest of the app: the manufacturer from the
 * build string, which app-store intent can be resolved, and a rotation-independent screen size
 * with its size class. Either init on an instance made by the no-arg constructor, or the Context
 * constructor, runs the detection. After that the getters only return the cached fields.
 * getDeviceInfo, getAvailableSpace and getCurentOrientation do not use the cache; they query the
 * current display each time through CalcApplication.single().
 */
package com.brivirel.calculator.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.brivirel.calculator.CalcApplication;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;

/**
 * <p>
 * Methods for detecting device features Router class for DeviceConfig current
 * implementation
 * </p>
 */
@SuppressLint("NewApi")
public class DeviceConfig
{

    /**
     * Enumeration of possible available screen resolutions on device. Based on
     * real pixel resolution, but not inches!! Also contains Amazon Kindle
     * devices assuming has the best setting in that enumeration.
     */
    public enum ScreenResolution
    {
        SD,
        SU,
        S0,
        S1,
        S2,
        S3,
        S4,
        S5,
        /**
         * detectScreenResolution picks KINDLE1 for a portrait width up to 600 px, KINDLE2 up to
         * 800 px and KINDLE3 above that, before the Google-market branch may replace the value.
         */
        KINDLE1,
        KINDLE2,
        KINDLE3
    }

    /**
     * Enumeration of possible available markets on device.
     */
    public enum Market
    {
        /** google play **/
        GOOGLE,
        /** amazon store **/
        AMAZON,
        /** samsung app store **/
        SAMSUNG,
    }

    /**
     * Enumeration of detectable device manufacturers.
     */
    public enum Manufacturer
    {
        /** amazon **/
        AMAZON,
        /** samsung **/
        SAMSUNG,
        /** htc **/
        HTC,
        /** not detected **/
        UNKNOWN
    }

    /**
     * Enumeration of Orientation
     */
    public enum Orientation
    {
        /** the width of the device is greater than the height **/
        LANDSCAPE,
        /** the height of the device is greater than the width **/
        PORTRAIT
    }

    /**
     * Set from Build.MANUFACTURER by the no-arg constructor or by getDeviceConfig; the Context
     * constructor leaves it unset.
     */
    private Manufacturer mManufacturer;

    /**
     * Source of the PackageManager and package name read by detectAvailableMarket.
     */
    private Context mContext;

    /**
     * Holds zero or one market, because detectAvailableMarket stops at the first store intent that
     * resolves.
     */
    private HashSet<Market> mAvailableMarket;

    /** storage for screen resolution type with attached DPI's**/
    private ScreenResolution mResolution;

    /**
     * Lowercased enum name such as "s4"; it is assigned only inside the Google-market branch of
     * detectScreenResolution.
     */
    private String mResolutionText;

    private String mSlideSizeText;

    /**
     * Stabilized width divided by DisplayMetrics.density, so this is in dp; for example, 720 px at
     * density 2.0 gives 360.
     */
    private float mScreenWidthDpi;

    private float mScreenHeightDpi;

    /**
     * The shorter screen side in pixels, so it stays the same when the device rotates.
     */
    private int mStabilizedScreenWidth;

    private int mStabilizedScreenHeight;

    /**
     * Stays false unless detectScreenResolution finds a small, or a normal low-density, non-Amazon
     * screen.
     */
    private boolean isNeedToHideAboutButton = false;

    private static final String TAG = DeviceConfig.class.getSimpleName();


    /**
     * Makes init one-shot, so repeated calls from the application do not redo detection.
     */
    private boolean mIsInitialized;

    /**
     * @return application's DeviceConfig instance
     */
    public static final DeviceConfig getConfig()
    {
        return CalcApplication.getConfig();
    }

    public void init(CalcApplication ctx)
    {
        // Later calls are ignored, so a second context passed here never replaces the first one.
        if (!mIsInitialized)
        {
            // mContext must be assigned before detectAvailableMarket runs, because that method
            // reads the package manager from it.
            mContext = ctx;
            mAvailableMarket = detectAvailableMarket();
            // Relies on mManufacturer having been set by the no-arg constructor, because the
            // about-button rule reads it.
            detectScreenResolution(ctx);
            mIsInitialized = true;
            Log.v(TAG, getDeviceInfo());
        }
    }

    /**
     * Use default constructor if no params is need. Useful in practise for lazy
     * detection of some device config features
     */
    public DeviceConfig()
    {
        // Locale.ENGLISH keeps lowercasing independent of the user's locale, so the substring
        // match behaves the same everywhere; Samsung is tested before Amazon.
        if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("samsung"))
        {
            mManufacturer = Manufacturer.SAMSUNG;
        }
        else if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH)
                .contains("amazon"))
        {
            mManufacturer = Manufacturer.AMAZON;
        }
        else
        {
            mManufacturer = Manufacturer.UNKNOWN;
        }
        mIsInitialized = false;
    }

    /**
     * @param ctx aplication context
     */
    public DeviceConfig(Context ctx)
    {
        // Detection runs immediately here; mManufacturer is not set by this constructor, and
        // getDeviceConfig assigns it afterwards.
        mContext = ctx;
        mAvailableMarket = detectAvailableMarket();
        detectScreenResolution(ctx);
        Log.v(TAG, getDeviceInfo());
    }

    public static DeviceConfig single()
    {
        return CalcApplication.single().getDeviceConfig();
    }

    /**
     * construct new basic config for the given context.
     *
     * @return new basic device configuration
     */
    public static DeviceConfig getDeviceConfig(Context ctx)
    {
        // The constructor runs detection first, then the manufacturer is filled in with the same
        // substring rules as the no-arg constructor.
        DeviceConfig ret = new DeviceConfig(ctx);
        if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("samsung"))
        {
            ret.mManufacturer = Manufacturer.SAMSUNG;
        }
        else if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH)
                .contains("amazon"))
        {
            ret.mManufacturer = Manufacturer.AMAZON;
        }
        else
        {
            ret.mManufacturer = Manufacturer.UNKNOWN;
        }

        return ret;
    }

    public Manufacturer getManufacturer()
    {
        return mManufacturer;
    }

    /**
     * @param screenWidth
     * @return the width to be used in the GL context
     */
    public int getGLScreenWidth(int screenWidth)
    {
        // Identity mapping: the GL width is the given width unchanged.
        return screenWidth;
    }

    /**
     * @param screenHeight
     * @return the height to be used in the GL context
     */
    public int getGLScreenHeight(int screenHeight) {
        return screenHeight;
    }

    /**
     * Builds one VIEW intent per store URI scheme for this package and asks the package manager
     * which of them resolve; the Samsung, Google, Amazon order sets priority, and an empty set
     * means no store app was found.
     */
    private HashSet<Market> detectAvailableMarket()
    {
        HashSet<Market> ret = new HashSet<Market>();

        PackageManager packageManager = mContext.getPackageManager();

        String packagename = mContext.getPackageName();

        final Intent gint = new Intent(Intent.ACTION_VIEW);
        gint.setData(Uri.parse("market://details?id=" + packagename));
        final Intent aint = new Intent(Intent.ACTION_VIEW);
        aint.setData(Uri.parse("amzn://apps/android?p=" + packagename));
        final Intent sint = new Intent(Intent.ACTION_VIEW);
        sint.setData(Uri.parse("samsungapps://ProductDetail/" + packagename));

        // MATCH_DEFAULT_ONLY counts only activities with CATEGORY_DEFAULT, the ones startActivity
        // could actually launch for this intent.
        if (packageManager.queryIntentActivities(sint,
                PackageManager.MATCH_DEFAULT_ONLY).size() > 0)
        {
            ret.add(Market.SAMSUNG);
        }
        else if (packageManager.queryIntentActivities(gint,
                PackageManager.MATCH_DEFAULT_ONLY).size() > 0)
        {
            ret.add(Market.GOOGLE);
        }
        else if (packageManager.queryIntentActivities(aint,
                PackageManager.MATCH_DEFAULT_ONLY).size() > 0)
        {
            ret.add(Market.AMAZON);
        }

        return ret;

    }

    public boolean isMarketAvailable(Market market)
    {
        // Requires init or the Context constructor to have run first; until then mAvailableMarket
        // is null.
        return mAvailableMarket.contains(market);
    }

    public String getResolutionAsText()
    {
        return mResolutionText;
    }

    public String getSlideSizeAsText()
    {
        return mSlideSizeText;
    }

    public ScreenResolution getResolution()
    {
        return mResolution;
    }

    public String getDeviceInfo()
    {
        // Builds the multi-line text logged by init; screen sizes other than large, normal and
        // small, and densities other than hdpi, mdpi and ldpi, add no line.
        String s = "";
        s += "Screen Resolution:" + mResolution + "\n";

        s += "\n OS Version: " + System.getProperty("os.version") + " (" +
                Build.VERSION.INCREMENTAL + ")";

        s += "\n OS API Level: " + Build.VERSION.SDK;

        s += "\n Device (manufacturer): " + Build.DEVICE + " (" +
                Build.MANUFACTURER + ")";

        s += "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT +
                ")";

        final Context ctx = CalcApplication.single();
        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the size class bits from the
        // other layout flags before comparing.
        if ((ctx.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
            Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            s += "\n Large screen";
        }
        else if ((ctx.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                 Configuration.SCREENLAYOUT_SIZE_NORMAL)
        {
            s += "\n Normal screen";
        }
        else if ((ctx.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                 Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
            s += "\n Small screen";
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int density = metrics.densityDpi;
        if (density == DisplayMetrics.DENSITY_HIGH)
        {
            s += "\n hdpi";
        }
        else if (density == DisplayMetrics.DENSITY_MEDIUM)
        {
            s += "\n mdpi";
        }
        else if (density == DisplayMetrics.DENSITY_LOW)
        {
            s += "\n ldpi";
        }
        return s;
    }

    /**
     * Определить возможности экрана устройства.
     * @return Point object with availiable screen space
     */
    public Point getAvailableSpace()
    {
        // Returns the display size in its current orientation, not the stabilized portrait values
        // cached by detectScreenResolution.
        final WindowManager wm = (WindowManager)CalcApplication.single()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return new Point(display.getWidth(), display.getHeight());
    }

    /**
     * Detects the screen size in pixels. For SDK versions 13 to 16 the raw
     * size is read through reflection, otherwise the display size is used.
     * 
     * @param ctx application context of android
     */
    private void detectScreenResolution(Context ctx)
    {
        WindowManager wm = (WindowManager)ctx
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        float density = dm.density;

        int rawWidth;
        int rawHeight;
        // On API 13 to 16, the raw size comes from Display's getRawWidth and getRawHeight found by
        // reflection; any failure is rethrown unchecked, which aborts detection.
        if (Build.VERSION.SDK_INT >= 13 && Build.VERSION.SDK_INT < 17)
        {
            try
            {
                Method getRawWidth = Display.class.getMethod("getRawWidth");
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                rawWidth = (Integer)getRawWidth.invoke(display);
                rawHeight = (Integer)getRawHeight.invoke(display);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        else if (Build.VERSION.SDK_INT >= 17)
        {

            // 17 или выше...
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            rawWidth = display.getWidth();
            rawHeight = display.getHeight();
        }
        else
        {

            // <13 нет никакого истинного разрешения.
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            rawWidth = display.getWidth();
            rawHeight = display.getHeight();
        }

        // Swaps the sides so width is always the shorter one; for example, a landscape 1280x800
        // becomes width 800 and height 1280.
        if (rawWidth < rawHeight)
        {
            mStabilizedScreenWidth = rawWidth;
            mStabilizedScreenHeight = rawHeight;
        }
        else
        {
            mStabilizedScreenWidth = rawHeight;
            mStabilizedScreenHeight = rawWidth;
        }

        // Converts pixels to dp by dividing by density; for example, 800 px at density 1.5 gives
        // about 533.3.
        mScreenWidthDpi = mStabilizedScreenWidth / density;
        mScreenHeightDpi = mStabilizedScreenHeight / density;

        // Size 0
        if (mScreenWidthDpi == 0)
        {
            mScreenWidthDpi = mStabilizedScreenWidth / density;
            mScreenHeightDpi = mStabilizedScreenHeight / density;
        }

        if (mStabilizedScreenWidth <= 600)
        {
            mResolution = ScreenResolution.KINDLE1;
        }
        else if (mStabilizedScreenWidth <= 800)
        {
            mResolution = ScreenResolution.KINDLE2;
        }
        else
        {
            mResolution = ScreenResolution.KINDLE3;
        }
        
        // Const.DEFAULT_MARKET is GOOGLE, so this branch runs and replaces the Kindle class.
        // Widths below 480 give S1, 480 to 599 give S2, exactly 600 gives S3, 601 to 999 give S4
        // and 1000 or more give S5; for example, 720 gives S4 and the text "s4".
        if (Const.DEFAULT_MARKET == Market.GOOGLE)
        {
            mResolution = ScreenResolution.S2;
            if ((mStabilizedScreenWidth < 480))
            {
                mResolution = ScreenResolution.S1;
            }
            else if ((mStabilizedScreenWidth < 540) &&
                     (mStabilizedScreenWidth >= 480))
            {
                mResolution = ScreenResolution.S2;
            }
            else if ((mStabilizedScreenWidth < 600) &&
                     (mStabilizedScreenWidth >= 540))
            {
                mResolution = ScreenResolution.S2;
            }
            else if (mStabilizedScreenWidth == 600)
            {
                mResolution = ScreenResolution.S3;
            }
            else if ((mStabilizedScreenWidth > 600) &&
                     (mStabilizedScreenWidth < 1000))
            {
                mResolution = ScreenResolution.S4;
            }
            else if (mStabilizedScreenWidth >= 1000)
            {
                mResolution = ScreenResolution.S5;
            }
            mResolutionText = mResolution.toString()
                    .toLowerCase(Locale.ENGLISH);
        }

        // Reduces screenLayout to one size-class constant, or 0 if none of XLARGE, LARGE, NORMAL
        // or SMALL matches.
        int screenLayout = 0;
        screenLayout = ctx.getResources().getConfiguration().screenLayout;
        int deviceSize = 0;
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
            Configuration.SCREENLAYOUT_SIZE_XLARGE)
        {
            deviceSize = Configuration.SCREENLAYOUT_SIZE_XLARGE;
        }
        else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                 Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            deviceSize = Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
        else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                 Configuration.SCREENLAYOUT_SIZE_NORMAL)
        {
            deviceSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
        }
        else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                 Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
            deviceSize = Configuration.SCREENLAYOUT_SIZE_SMALL;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int deviceDensity = metrics.densityDpi;

        // Amazon devices always keep the button. Small screens, and normal screens at mdpi (160)
        // or lower, hide it; any other case keeps the earlier value. For example, a normal hdpi
        // screen at 240 dpi is not hidden.
        if (Manufacturer.AMAZON.equals(mManufacturer))
        {
            isNeedToHideAboutButton = false;
        }
        else if (deviceSize == Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
            isNeedToHideAboutButton = true;
        }
        else if (deviceSize == Configuration.SCREENLAYOUT_SIZE_NORMAL &&
                 deviceDensity <= DisplayMetrics.DENSITY_MEDIUM)
        {
            isNeedToHideAboutButton = true;
        }
    }

    /**
     * @return boolean applications works on device with Kindle 1st Edition (600x1024px)
     */
    public boolean isKindle1()
    {
        // With the Google branch active, mResolution ends as one of S1 to S5, so the three Kindle
        // checks return false.
        return mResolution == ScreenResolution.KINDLE1;
    }

    /**
     * @return boolean applications works on device with Kindle 2nd Edition (800x1280px)
     */
    public boolean isKindle2()
    {
        return mResolution == ScreenResolution.KINDLE2;
    }

    /**
     * @return boolean applications works on device with KINDLE3 resolution
     */
    public boolean isKindle3()
    {
        return mResolution == ScreenResolution.KINDLE3;
    }

    /**
     * @return stabilized screen width
     */
    public int getScreenWidth()
    {
        // Shorter physical side in pixels, fixed at detection time.
        return mStabilizedScreenWidth;
    }

    /**
     * @return stabilized screen height.
     */
    public int getScreenHeight()
    {
        return mStabilizedScreenHeight;
    }

    /**
     * Width in dp, not dots per inch: stabilized pixels divided by density.
     */
    public float getScreenWidthDpi()
    {
        return mScreenWidthDpi;
    }

    public float getScreenHeightDpi()
    {
        return mScreenHeightDpi;
    }

    public boolean isNeedToHideAboutButton()
    {
        return isNeedToHideAboutButton;
    }

    /**
     * Reads the live display each call; equal width and height count as PORTRAIT.
     */
    public Orientation getCurentOrientation()
    {
        Display display = ((WindowManager)CalcApplication.single()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        return (width > height) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }
}
