/*
 * Hosts a WebView that shows one of two local HTML pages, help or more, and switches between them
 * with two buttons whose enabled state marks the page on screen. onCreate builds the decorator,
 * lets the subclass run onCreateLayout, then renderActivity wires the views, can install locale
 * tracking, opens the more page and asks HelpManager to refresh the downloaded pages. Each page
 * gets a script bridge named AndroidFunction that reports a width bucket, an extra tag, the
 * manufacturer and the orientation. Link taps in the page are routed by scheme to mail, store,
 * file or browser handling.
 */
package com.brivirel.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.TreeMap;

public abstract class BaseActivityHelp extends Activity {

    /**
     * Log tag shared by both script bridges.
     */
    private static final String TAG = BaseActivityHelp.class.getSimpleName();
    /**
     * Language code last passed to onLocaleChange; the configuration watcher compares against it
     * so the same language is not applied twice in a row.
     */
    private String mLastLocaleUsed;

    /**
     * Read only when renderActivity runs, so setting it in onCreateLayout, which onCreate calls
     * first, takes effect.
     */
    private boolean mIsHandleLocaleChange;

    protected WebView mWebView;
    protected Button mBtnHelp;
    protected Button mBtnMore;

    protected View mMainLayout;
    protected HelpDecorator mHelpDecorator;
    /**
     * Localization handlers keyed by language code; onLocaleChange falls back to the "en" entry
     * when a language has none.
     */
    protected TreeMap<String, LocalizationHandler> mLocaleHandlerMap = new TreeMap<String, LocalizationHandler>();

    /**
     * Bridge for the help page; getSize and getAdditional use the help variants, and the remaining
     * methods behave the same as in JavaScriptInterfaceMore.
     */
    public class JavaScriptInterfaceHelp {
        protected JavaScriptInterfaceHelp() {
        }

        @JavascriptInterface
        public String getSize() {
            // Width bucket res1, res2 or res3 for the current display.
            return getHelpSize();
        }

        @JavascriptInterface
        public String getAdditional() {
            return getAditionalHelp();
        }

        @JavascriptInterface
        public String getManufacturer() {
            return BaseActivityHelp.this.getManufacturer();
        }

        @JavascriptInterface
        public String getOrientation() {
            return BaseActivityHelp.this.getOrientation();
        }

        @JavascriptInterface
        public void logException(String message) {
            Log.e(TAG, "Error in JS:" + message);
        }

        @JavascriptInterface
        public void logDebug(String message) {
            Log.d(TAG, message);
        }

        @JavascriptInterface
        public void openAndroidDialog() {
            openPageDialog();
        }

    }

    protected JavaScriptInterfaceHelp mJSHandlerHelp;

    /**
     * Bridge for the more page, registered by openMore under the same script name the help bridge
     * uses.
     */
    public class JavaScriptInterfaceMore {
        protected JavaScriptInterfaceMore() {
        }

        @JavascriptInterface
        public String getSize() {
            return getMoreSize();
        }

        @JavascriptInterface
        public String getAdditional() {
            return getAditionalMore();
        }

        @JavascriptInterface
        public String getManufacturer() {
            return BaseActivityHelp.this.getManufacturer();
        }

        @JavascriptInterface
        public String getOrientation() {
            return BaseActivityHelp.this.getOrientation();
        }

        @JavascriptInterface
        public void logException(String message) {
            Log.e(TAG, "Error in JS:" + message);
        }

        @JavascriptInterface
        public void openAndroidDialog() {
            openPageDialog();
        }

    }

    protected JavaScriptInterfaceMore mJSHandlerMore;

    /**
     * The page's dialog, for both script interfaces. The page calls in on the WebView's bridge
     * thread; the dialog is built on the UI thread.
     */
    private void openPageDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder myDialog = new AlertDialog.Builder(BaseActivityHelp.this);
                myDialog.setTitle("DANGER!");
                myDialog.setMessage("You can do what you want!");
                myDialog.setPositiveButton("ON", null);
                myDialog.show();
            }
        });
    }

    /**
     * The button for the page being shown is disabled, so tapping it cannot reload that page; the
     * more listener below mirrors this.
     */
    protected View.OnClickListener onHelpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mBtnHelp.setEnabled(false);
            mBtnMore.setEnabled(true);
            openHelp();
        }
    };

    protected View.OnClickListener onMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mBtnHelp.setEnabled(true);
            mBtnMore.setEnabled(false);
            openMore();
        }
    };

    /**
     * Both bridges are built once per activity and reused on every page switch.
     */
    public BaseActivityHelp() {
        mJSHandlerMore = new JavaScriptInterfaceMore();
        mJSHandlerHelp = new JavaScriptInterfaceHelp();

    }

    /**
     * Returning true stops the WebView from loading the URL itself; only file: links return false,
     * after loadUrl has already been called for them.
     */
    protected WebViewClient mWebViewClient = new WebViewClient() {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            if (url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);
                // The mail body is replaced by the device report from getDeviceInfo; only
                // recipient, subject and cc are taken from the link.
                Intent i = createEmailIntent(mt.getTo(), mt.getSubject(), "" + getDeviceInfo(), mt.getCc());
                try {
                    BaseActivityHelp.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    //no app handles mail messages.
                }
                // The page is reloaded whether or not a mail app started.
                view.reload();
                result = true;
            } else {
                PackageManager manager = BaseActivityHelp.this.getPackageManager();
                // Store links are opened only when some activity resolves them; this scheme also
                // gets a new task flag.
                if (url.startsWith("samsungapps:")) {
                    Intent detailsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIfMarketAvailable(manager, detailsIntent);
                    result = true;
                } else if (url.startsWith("market:")) {
                    Intent detailsIntent = new Intent(Intent.ACTION_VIEW);
                    detailsIntent.setData(Uri.parse(url));
                    startIfMarketAvailable(manager, detailsIntent);
                    result = true;
                } else if (url.startsWith("amzn:")) {
                    Intent detailsIntent = new Intent(Intent.ACTION_VIEW);
                    detailsIntent.setData(Uri.parse(url));
                    startIfMarketAvailable(manager, detailsIntent);
                    result = true;
                } else if (url.startsWith("file:")) {
                    view.loadUrl(url);
                } else {
                    // Any other scheme goes to an external viewer; if no activity can show it, the
                    // tap does nothing.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        BaseActivityHelp.this.startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        //no activity can display this link.
                    }
                    result = true;
                }
            }
            return result;
        }
    };


    /**
     * The decorator must exist before onCreateLayout and renderActivity use it; renderActivity
     * ends in HelpManager.updateHelpAssets, which throws IllegalStateException unless
     * HelpManager.init ran before this activity was created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelpDecorator = new HelpDecorator(this.getApplicationContext());
        onCreateLayout();
        renderActivity();
    }

    public void renderActivity() {
        // Views are looked up by the numeric ids used in the layout the decorator builds.
        final RelativeLayout main = mHelpDecorator.createMainLayout();
        mWebView = (WebView) main.findViewById(50);
        mBtnHelp = (Button) main.findViewById(10);
        mBtnMore = (Button) main.findViewById(30);
        mBtnHelp.setOnClickListener(onHelpClickListener);
        mBtnMore.setOnClickListener(onMoreClickListener);
        mMainLayout = main;
        // An invisible child view receives configuration changes and re-runs onLocaleChange when
        // the language differs from mLastLocaleUsed; the direct call below applies the current
        // default language at once.
        if (mIsHandleLocaleChange) {

            View localeHandler = new View(BaseActivityHelp.this) {
                @Override
                protected void onConfigurationChanged(Configuration newConfig) {
                    super.onConfigurationChanged(newConfig);
                    String lang = newConfig.locale.getLanguage();
                    if (!lang.equals(mLastLocaleUsed)) {
                        onLocaleChange(lang);
                    }
                }
            };
            localeHandler.setVisibility(View.INVISIBLE);
            main.addView(localeHandler);
            onLocaleChange(Locale.getDefault().getLanguage());

        }


        // Starts on the more page, so help is enabled and more disabled, matching the state
        // onMoreClickListener sets.
        setContentView(main);
        openMore();
        mBtnHelp.setEnabled(true);
        mBtnMore.setEnabled(false);
        // Requests a refresh of both pages for the default language; openHelp and openMore use a
        // downloaded copy whenever its file exists.
        HelpManager.updateHelpAssets();
    }

    /**
     * Runs the handler for lang, else the "en" handler, else none, then refreshes the pages for
     * lang and records it. Example: with only "en" and "de" registered, lang "fr" runs the "en"
     * handler with "fr".
     */
    public void onLocaleChange(String lang) {
        LocalizationHandler h = mLocaleHandlerMap.get(lang);
        if (h != null) {
            h.onLocaleChanged(lang, mMainLayout);
        } else {
            LocalizationHandler en = mLocaleHandlerMap.get("en");
            if (en != null) {
                en.onLocaleChanged(lang, mMainLayout);
            }
        }

        HelpManager.updateHelpAssets(lang);
        mLastLocaleUsed = lang;
    }

    public void setAutoHandleLocaleChange(boolean autoHandle) {
        mIsHandleLocaleChange = autoHandle;
    }

    /**
     * Adding the same locale twice replaces the earlier handler.
     */
    public void addLocalization(String locale, LocalizationHandler forLocale) {
        mLocaleHandlerMap.put(locale, forLocale);
    }

    /**
     * Subclass hook run from onCreate after the decorator exists and before the layout is built.
     */
    public abstract void onCreateLayout();


    protected String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }


    /**
     * Anything other than landscape, including an undefined orientation, reports "port".
     */
    protected String getOrientation() {
        int orientation = this.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "land" : "port";
    }

    /**
     * Buckets a width in pixels: up to 320 gives res1, 321 to 600 gives res2, above 600 gives
     * res3. Both checks run in order, so 320 first becomes res2 and then res1.
     */
    protected String getSize(int width) {
        String size = "res3";

        if (width <= 600) {
            size = "res2";
        }
        if (width <= 320) {
            size = "res1";
        }
        return size;
    }

    /**
     * Returns the shorter side of the full display, so the value does not change with rotation.
     * API 13 to 16 read the raw size getters by reflection, and any failure there becomes a
     * RuntimeException; API 17 and up use getRealSize; older versions use the plain display size.
     * Example: a 1080 by 1920 screen gives 1080.
     */
    @SuppressLint("NewApi")
    protected int getRealWidth() {
        int w;
        int h;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= 13 && Build.VERSION.SDK_INT < 17) {
            try {
                Method getRawWidth = Display.class.getMethod("getRawWidth");
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                w = (Integer) getRawWidth.invoke(display);
                h = (Integer) getRawHeight.invoke(display);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if (Build.VERSION.SDK_INT > 16) {
            Point realSize = new Point();
            display.getRealSize(realSize);
            w = realSize.x;
            h = realSize.y;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            w = display.getWidth();  // deprecated
            h = display.getHeight();  // deprecated
        }

        int width = (w >= h) ? h : w;
        return width;
    }

    /**
     * Help and more report the same width bucket.
     */
    protected String getHelpSize() {
        return getSize(getRealWidth());
    }

    @SuppressWarnings("deprecation")
    protected String getMoreSize() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return getSize(getRealWidth());
    }

    /**
     * Extra tag returned to each page's script; subclasses may override it, and both pages default
     * to s0.
     */
    protected String getAditionalHelp() {
        return "s0";
    }

    protected String getAditionalMore() {
        return "s0";
    }

    /**
     * Prefers a downloaded copy under HelpManager's home dir and falls back to the bundled asset
     * for the language. The help bridge is registered before each load so the page finds it under
     * AndroidFunction; an exception from the path lookup, such as IllegalStateException before
     * HelpManager.init, leaves the current page showing.
     */
    protected void openHelp() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        try {
            File aboutFile = new File(HelpManager.getHelpLocalPath(lang));
            if (aboutFile.exists()) {
                mWebView.addJavascriptInterface(mJSHandlerHelp, "AndroidFunction");
                mWebView.loadUrl("file:///" + HelpManager.getHelpLocalPath(lang));
            } else {
                mWebView.addJavascriptInterface(mJSHandlerHelp, "AndroidFunction");
                mWebView.loadUrl("file:///android_asset/" + HelpManager.getHelpAssetPath(lang));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same lookup as openHelp, using the more page names and the more bridge.
     */
    protected void openMore() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        try {
            File aboutFile = new File(HelpManager.getMoreLocalPath(lang));
            if (aboutFile.exists()) {
                mWebView.addJavascriptInterface(mJSHandlerMore, "AndroidFunction");
                mWebView.loadUrl("file:///" + HelpManager.getMoreLocalPath(lang));
            } else {
                mWebView.addJavascriptInterface(mJSHandlerMore, "AndroidFunction");
                mWebView.loadUrl("file:///android_asset/" + HelpManager.getMoreAssetPath(lang));
            }

        } catch (Exception e) {
        }
    }

    /**
     * Builds a send intent typed as email; recipient and cc are wrapped in one-element arrays as
     * EXTRA_EMAIL and EXTRA_CC expect, and a null cc stores a null extra.
     */
    protected Intent createEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * Starts the intent only when at least one default-category activity resolves it; otherwise
     * shows a short toast.
     */
    protected void startIfMarketAvailable(PackageManager manager, Intent detailsIntent) {
        if (manager.queryIntentActivities(detailsIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            try {
                startActivity(detailsIntent);
            } catch (ActivityNotFoundException e) {
                //we can't start market activity for some reason.
            }
        } else {
            Toast.makeText(this, "Market is not currently available", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Starts with three blank lines, then one line each for kernel and build incremental, API
     * level, device and manufacturer, model and product, package name and app version.
     */
    protected String getDeviceInfo() {
        String result = "\n\n\n";
        result += "\n OS Version: " + System.getProperty("os.version") + " (" + android.os.Build.VERSION.INCREMENTAL + ")";
        result += "\n OS API Level: " + android.os.Build.VERSION.SDK;
        result += "\n Device (manufacturer): " + android.os.Build.DEVICE + " (" + android.os.Build.MANUFACTURER + ")";
        result += "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
        result += "\n Name: " + getPackageName();
        result += "\n Application Version: " + getCurrentAppVersion();
        return result;
    }

    /**
     * Returns "v." plus the versionName, or "?" when the package lookup fails.
     */
    protected String getCurrentAppVersion() {

        String currentVersion = "?";
        try {
            currentVersion = "v." + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersion;
    }

}
