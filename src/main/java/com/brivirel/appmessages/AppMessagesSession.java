/*
 * Keeps one process-wide SDK session that host activities report to through the static onResume
 * and onPause calls. init replaces any earlier session, starts a background HandlerThread whose
 * AppMessagesHandler receives work such as MSG_APP_START, and begins a lazy initiation on a
 * separate thread that opens the SDCardVault and resets per-version counters. onResume uses the
 * task id and the time since the last pause to decide whether to post MSG_APP_START or to run
 * queued display tasks. showActivity launches a message activity right away or queues it until
 * allowShowMessage. Shown and future campaign records, install time and run counters persist in
 * the vault as strings, mostly JSON arrays.
 */
package com.brivirel.appmessages;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session manager for AppMessages
 */
public final class AppMessagesSession {

    /**
     * log tag
     */
    private final static String TAG = "AppMessagesSDK";
    /**
     * Session instance
     */
    private static AppMessagesSession instance;
    /**
     * the flag of destroing current session
     */
    protected boolean SDK_ENABLED = true;
    /**
     * Context of the last executed activity
     */
    private WeakReference<Activity> mResumedActivity = new WeakReference<>(null);
    /**
     * working context
     */
    protected final Context mAppContext;
    /**
     * stable SdkKey
     */
    protected final String APP_SDK_KEY;
    /**
     * stable Secret Key
     */
    protected final String APP_SDK_SECRET_KEY;
    /**
     * supported orientation
     */
    private final int mOrientation;
    /**
     * Debug mode
     */
    private final boolean DEBUG_MODE;
    /**
     * int code of resumed context
     */
    private int mResumedContext;
    /**
     * int code paused context
     */
    private int mPausedContext;
    /**
     * last task id
     */
    private int mLastTaskId;
    /**
     * SDCardVault
     */
    private SDCardVault mSDCardVault;
    /**
     * object for synchronize actions with context
     */
    private final Object syncContext = new Object();
    /**
     * Time stamp for onPause event
     */
    private long pauseTime = 0;
    /**
     * SDCard Synchronize object
     */
    protected final Object SDCardSync = new Object();
    /**
     * show message permisson
     */
    private final AtomicBoolean mShowMessageAccepted = new AtomicBoolean(false);
    /**
     * prevent the next window opening
     */
    private final AtomicBoolean mPreventNextOpenApp = new AtomicBoolean(false);
    /**
     * flag of laizy initiation in progress
     */
    private volatile boolean mLazyInitiateInProgress = false;
    /**
     * flag of laizy initiation done
     */
    private final AtomicBoolean mLazyInitiated = new AtomicBoolean(false);
    /**
     * array list of pendings tasks
     */
    private final ArrayList<Runnable> pendingTasks = new ArrayList<>();
    /**
     * web working thread
     */
    private HandlerThread mHandlerThread;
    /**
     * web interactions handler
     */
    private AppMessagesHandler mHandler;
    /**
     * Array of remote installed apps
     */
    protected ArrayList<String> mRemoteInstalledList = new ArrayList<>();
    /**
     * Array of remote promo apps
     */
    protected JSONArray mRemotePromoList = new JSONArray();
    /**
     * Array Of Compains list
     */
    protected JSONArray mRemoteCompains = new JSONArray();
    /**
     * Synchronize access
     */
    protected final Object sync = new Object();
    /**
     * Utility class
     */
    protected AppMessagesUtil mUtils;
    /**
     * the flag set on Amazon devices
     */
    protected static boolean mGraphicInstancesEnabled = android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("amazon");

    /**
     * Get session instance
     *
     * @return AppMessagesSession instance
     */
    protected static AppMessagesSession getInstance() {
        // Returns null until init has run, so every static entry point checks for null before
        // using the session.
        return instance;
    }

    /**
     * Constructor
     *
     * @param application working context
     * @param sdkKey      registered Sdk key
     * @param secredKey   registered Secred key
     * @param orientation supported orientation
     */
    private AppMessagesSession(Application application, String sdkKey, String secredKey, int orientation, boolean debug) {
        this.mAppContext = application;
        this.APP_SDK_KEY = sdkKey;
        this.APP_SDK_SECRET_KEY = secredKey;
        this.mOrientation = orientation;
        this.DEBUG_MODE = debug;
        this.mResumedContext = -1;
        this.mPausedContext = -1;
        this.mLastTaskId = -1;
        // A negative pause time makes the first timeout test in onResume pass: with the 300000 ms
        // interval, a resume at elapsed time 10 gives 10 + 300000 > 300000.
        this.pauseTime = -AppMessagesSettings.INTERVAL_SESSION_CONTINUE;
        // Reads the utility singleton that init has already created, so init must produce it
        // before this constructor runs.
        this.mUtils = AppMessagesUtil.getInstance();

        //create and run working thread
        this.mHandlerThread = new HandlerThread("AppMessagesHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        this.mHandlerThread.start();

        //init web communication handler
        this.mHandler = new AppMessagesHandler(this.mHandlerThread.getLooper(), this);
    }

    /**
     * Session initiator
     *
     * @param application working context
     * @param sdkKey      registered Sdk key
     * @param secredKey   registered Secred key
     * @param orientation supported orientation
     */

    public static void init(Application application, String sdkKey, String secredKey, int orientation, boolean debug) {
        AppMessagesUtil util = AppMessagesUtil.getInstance();
        if (util == null) {
            // Runs before the constructor, which stores AppMessagesUtil.getInstance() in mUtils
            // and would otherwise keep a null.
            AppMessagesUtil.produceNewInstance(application);
        }

        if (instance != null) {
            // The old session is disabled and its handler thread stopped first, so messages queued
            // for it are dropped instead of running beside the new session.
            instance.destroy();
            instance = null;
        }

        instance = new AppMessagesSession(application, sdkKey, secredKey, orientation, debug);
        // Returns at once; initiation finishes later on its own thread, and callers that need the
        // vault use checkIsInitiatedAndWait.
        instance.laizyInitiate();
    }

    /**
     * iniciate instances in session manager
     */
    private void laizyInitiate() {
        // Does not check whether an attempt is already under way; checkIsInitiatedAndStartIfNeeded
        // adds that check before calling here.
        if (this.SDK_ENABLED && !mLazyInitiated.get()) {
            Thread initiationThread;
            // set before the thread starts, so a resume or a waiter meanwhile sees the attempt under way
            mLazyInitiateInProgress = true;
            initiationThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // The AtomicBoolean also serves as the monitor that checkIsInitiatedAndWait
                    // waits on, so the flag change and the notifyAll happen under the same lock as
                    // the waiter's test.
                    synchronized (mLazyInitiated) {
                        //init cache
                        AppMessagesImageCache.init(mAppContext);

                        //do laizy initiation
                        try {
                            // The vault has to exist before cheakAppVersion, which reads and
                            // writes version records through it.
                            mSDCardVault = new SDCardVault(AppMessagesSession.this, mHandler);

                            // for each app version start counters with 0
                            cheakAppVersion();

                            // Reached only when the vault and the version check both succeed; any
                            // exception leaves the flag false so a later resume retries.
                            mLazyInitiated.set(true);
                        } catch (Exception e) {
                        }
                        // a failed attempt ends too, so the next resume starts another one
                        mLazyInitiateInProgress = false;

                        //wake up threads waiting for initiation
                        mLazyInitiated.notifyAll();
                    }

                }
            });
            // A plain thread rather than mHandler, so initiation does not queue behind handler
            // messages.
            initiationThread.start();
        }
    }

    /**
     * checking for lazy initiation completion, waiting while an attempt is under way
     *
     * @return the flag of laizy initiation completion
     */
    protected boolean checkIsInitiatedAndWait() {
        // The loop re-tests the condition after every wake-up, because wait can return without a
        // notify; with no attempt under way it exits at once.
        while (true) {
            synchronized (mLazyInitiated) {
                if (!mLazyInitiated.get() && mLazyInitiateInProgress) {
                    try {
                        mLazyInitiated.wait();
                    } catch (InterruptedException e) {
                        // An interrupted wait reports not initiated, even if the attempt later
                        // succeeds.
                        return false;
                    }
                } else {
                    break;
                }
            }
        }
        // False when no attempt is running and none has succeeded, for example after a failed
        // initiation.
        return mLazyInitiated.get();
    }

    /**
     * check for laizy initiate and iniciate if needed
     */
    protected void checkIsInitiatedAndStartIfNeeded() {
        // Both flags are read without the lock, so this only narrows the chance of starting a
        // second attempt; onResume calls this to retry after a failure.
        if (!mLazyInitiated.get() && !mLazyInitiateInProgress) {
            logDebug("onResume: start Lazy Initiate ...");
            laizyInitiate();
        }
    }

    /**
     * destroy current session
     */
    private void destroy() {
        // With the flag false, every static entry point and laizyInitiate ignore this object.
        this.SDK_ENABLED = false;
        // A null token removes every pending callback and message from the handler queue.
        this.mHandler.removeCallbacksAndMessages(null);
        this.mHandlerThread.interrupt();
        // quit stops the looper; messages still in the queue are discarded.
        this.mHandlerThread.quit();
    }

    /**
     * logging
     *
     * @param message String message for logging
     */
    void logDebug(final String message) {
        if (this.DEBUG_MODE) {
            Log.d(TAG, message);
        }
    }

    /**
     * supported or not portrait orientation
     *
     * @return true if supported, false - otherwise
     */
    public boolean supportPortrait() {
        // Bit 0 of the orientation mask: 1 means portrait only, 3 means both.
        return (this.mOrientation & 1) == 1;
    }

    /**
     * supported or not landscape orientation
     *
     * @return true if supported, false - otherwise
     */
    public boolean supportLandscape() {
        // Bit 1 of the same mask: 2 means landscape only.
        return (this.mOrientation & 2) == 2;
    }

    /**
     * encrypt
     *
     * @return encrypted string in byte array representation
     */
    protected byte[] AES128Encrypt(String rawData, String key) {
        // Stays an empty array when any of the caught exceptions occurs, so callers must treat a
        // zero-length result as failure; exceptions not listed here propagate.
        byte[] encrypted = new byte[0];
        Cipher cipher;
        SecretKeySpec skeySpec;

        try {
            // The key string's bytes are used directly as the AES key, so they must come to 16, 24
            // or 32 bytes or init throws InvalidKeyException.
            skeySpec = new SecretKeySpec(key.getBytes(), "AES");

            // Must use the same transformation as AES128Decrypt, or decryption fails on the
            // padding.
            cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            // getBytes uses the platform default charset, which on Android is UTF-8, matching the
            // decoding in AES128Decrypt.
            encrypted = cipher.doFinal(rawData.getBytes());
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    /**
     * decrypt
     *
     * @param encrypted encrypted string in byte array representation
     * @return decrypted string in utf8 string representation
     */
    protected String AES128Decrypt(byte[] encrypted, String key) {
        Cipher cipher;
        SecretKeySpec skeySpec;

        try {
            skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            // Wrong key or corrupted input usually surfaces here as BadPaddingException or
            // IllegalBlockSizeException.
            byte[] original = cipher.doFinal(encrypted);

            return new String(original, "utf8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        // An empty string is returned on any caught failure, so it cannot be told apart from
        // decrypting an empty plaintext.
        return "";
    }

    /**
     * Save information in SDCard that compain was shown.
     * AppVersion also added for feature checks
     */
    protected void setShowedCompain(int newCompainID) {
        // When mUtils.isOnline() returns false, nothing is recorded.
        if (mUtils.isOnline()) {
            boolean isfind = false;
            JSONArray compains = getShowedCompains();

            for (int i = 0; i < compains.length(); ++i) {
                try {
                    JSONObject compain = compains.getJSONObject(i);
                    // Ids written by put as numbers come back through getString as text; a
                    // non-numeric id throws NumberFormatException, which the JSONException handler
                    // does not catch.
                    int id = Integer.parseInt(compain.getString("id"));
                    if (id == newCompainID) {
                        isfind = true;
                        // Updates the object inside the parsed array, so the change is included
                        // when the array is serialized; duplicate ids are all updated.
                        compain.put("AppVer", mUtils.getAppVersion());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A new campaign is appended with the current app version, which appUpdatedForCompain
            // later compares against.
            if (!isfind) {
                JSONObject compain = new JSONObject();

                try {
                    compain.put("id", newCompainID);
                    compain.put("AppVer", mUtils.getAppVersion());
                    compains.put(compain);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The whole list is rewritten as one JSON string under this key and then saved.
            mSDCardVault.put("showedCompains", compains.toString());
            mSDCardVault.save();
        }
    }

    protected void deleteCompain(int id) {
        // Builds a filtered copy, so every record with this id is removed; entries that are not
        // objects or lack an id fail to parse and are dropped too.
        JSONArray oldCompains = getShowedCompains();
        JSONArray newCompains = new JSONArray();

        for (int i = 0; i < oldCompains.length(); ++i) {
            try {
                JSONObject compain = oldCompains.getJSONObject(i);

                if (Integer.parseInt(compain.getString("id")) != id) {
                    newCompains.put(compain);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mSDCardVault.put("showedCompains", newCompains.toString());
        mSDCardVault.save();
    }

    /**
     * get list of shown compain from SDCard
     *
     * @return array of shown compain IDs
     */
    protected JSONArray getShowedCompains() {
        // A missing key gives an empty array, and unparseable stored text also yields an empty
        // array that the next write overwrites.
        String json_str = mSDCardVault.get("showedCompains", null);
        JSONArray json = new JSONArray();

        if (json_str != null) {
            try {
                json = new JSONArray(json_str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    protected String getShowedAppVerForCompain(int id) {
        JSONArray oldCompains = getShowedCompains();

        for (int i = 0; i < oldCompains.length(); ++i) {
            try {
                JSONObject compain = oldCompains.getJSONObject(i);

                if (Integer.parseInt(compain.getString("id")) == id) {
                    // Returns the stored version of the first matching record; a record without
                    // AppVer throws, is skipped, and the search goes on.
                    return compain.getString("AppVer");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // "0" is the never-shown marker that appUpdatedForCompain tests for.
        return "0";
    }

    protected void setCompainForFuture(int id) {
        JSONArray oldCompains = getCompainsForFuture();

        for (int i = 0; i < oldCompains.length(); ++i) {
            try {
                JSONObject compain = oldCompains.getJSONObject(i);
                int compainId = Integer.parseInt(compain.getString("id"));
                if (compainId == id) {
                    // An id already stored ends the call without writing, so the future list holds
                    // no duplicates.
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Future records carry only the id and no app version.
        JSONObject compain = new JSONObject();

        try {
            compain.put("id", id);
            oldCompains.put(compain);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mSDCardVault.put("futureCompains", oldCompains.toString());
        mSDCardVault.save();
    }

    protected JSONArray getCompainsForFuture() {
        // Same parsing rules as getShowedCompains, on a separate key.
        String json_str = mSDCardVault.get("futureCompains", null);
        JSONArray json = new JSONArray();

        if (json_str != null) {
            try {
                json = new JSONArray(json_str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    protected boolean isCompainRecordedForFuture(int id) {
        // Only the first match is needed, so the scan stops at it.
        JSONArray compains = getCompainsForFuture();

        for (int i = 0; i < compains.length(); ++i) {
            try {
                JSONObject compain = compains.getJSONObject(i);

                if (Integer.parseInt(compain.getString("id")) == id) {
                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Get days from last app installation from SDCard
     *
     * @return number of days
     */
    protected int getDays(boolean for_current_version) {
        String row_name;

        synchronized (SDCardSync) {
            if (for_current_version) {
                // Appending the app version gives each version its own install-time record
                // alongside the global one.
                row_name = "firstTime" + mUtils.getAppVersion();
            } else {
                row_name = "firstTime";
            }

            // The default is the current time and is not written back, so a missing record reads
            // as 0 days each time.
            String firstTime = mSDCardVault.get(row_name, String.valueOf(System.currentTimeMillis()));

            // A stored value that is not a number throws NumberFormatException here.
            long elapsed_time = System.currentTimeMillis() - Long.valueOf(firstTime);

            // Integer division truncates: 129600000 ms (36 hours) gives 1 day.
            int days = (int) (elapsed_time / 1000 / 3600 / 24);

            return days;
        }
    }

    /**
     * Set days from last app installation from SDCard
     *
     * @param days - number of days
     */
    protected void setDays(int days, boolean for_current_version) {
        String row_name;

        synchronized (SDCardSync) {
            if (for_current_version) {
                row_name = "firstTime" + mUtils.getAppVersion();
            } else {
                row_name = "firstTime";
            }

            // Stores now minus the given days, so getDays returns that count right after; the long
            // factors keep 30 days (2592000000 ms) from overflowing int.
            mSDCardVault.put(row_name, String.valueOf(System.currentTimeMillis() - days * 3600L * 24L * 1000L));
            mSDCardVault.save();
        }
    }

    /**
     * Check if current version of self app != stored  version.
     * In a case of upgrade self application we restart all upgrade dependency
     */
    protected void cheakAppVersion() {
        String appRev;

        synchronized (SDCardSync) {
            // A missing record reads as "0", so the first run always counts as an upgrade.
            appRev = mSDCardVault.get("appRev", "0");
        }

        String currentAppRev = mUtils.getAppVersion();
        int compare = compareVersions(appRev, currentAppRev);

        // Only an older stored version triggers the reset; equal versions and downgrades keep
        // their counters.
        if (compare == -1) {
            // Resets the current version's install time and run count; the global records are left
            // alone.
            setDays(0, true);
            setAppRuns(0, true);

            // The helpers above each lock SDCardSync separately, so the reset and this write are
            // not one atomic step.
            synchronized (SDCardSync) {
                mSDCardVault.put("appRev", currentAppRev);
                mSDCardVault.save();
            }
        }
    }

    /**
     * Get numer of resume events from last app installation from SDCard
     *
     * @param for_current_version
     * @return number of application resumes
     */
    protected Integer getAppRuns(boolean for_current_version) {
        String row_name;

        synchronized (SDCardSync) {
            if (for_current_version) {
                row_name = "appRuns" + mUtils.getAppVersion();
            } else {
                row_name = "appRuns";
            }

            // A missing record reads as 0; non-numeric stored text throws NumberFormatException.
            Integer appRuns = Integer.valueOf(mSDCardVault.get(row_name, "0"));

            return appRuns;
        }
    }

    /**
     * set the number of application runs
     *
     * @param new_value
     * @param for_current_version
     */
    protected void setAppRuns(int new_value, boolean for_current_version) {
        String row_name;

        synchronized (SDCardSync) {
            if (for_current_version) {
                row_name = "appRuns" + mUtils.getAppVersion();
            } else {
                row_name = "appRuns";
            }

            // Stored as decimal text, the form getAppRuns parses.
            mSDCardVault.put(row_name, String.valueOf(new_value));
            mSDCardVault.save();
        }
    }

    /**
     * Increase the number of application runs
     */
    protected void increaseAppRuns() {
        // Offline resumes add nothing to either counter.
        if (mUtils.isOnline()) {
            // Both the global and the per-version counters go up by one, each with its own read
            // and write.
            setAppRuns((getAppRuns(false) + 1), false);
            setAppRuns((getAppRuns(true) + 1), true);
        }
    }

    /**
     * compare two application versions
     *
     * @param ver1 first version
     * @param ver2 second version
     * @return 0 if equal, -1 if ver1 is older, 1 if ver1 is newer
     */
    private int compareVersions(String ver1, String ver2) {
        // Both versions are packed into longs by the same rule, so comparing them compares
        // segments from left to right.
        long _ver1 = convertStringVerToLong(ver1);
        long _ver2 = convertStringVerToLong(ver2);

        if (_ver1 == _ver2) {
            return 0;
        } else if (_ver1 < _ver2) {
            return -1;
        } else if (_ver1 > _ver2) {
            return 1;
        }

        return -2;
    }

    /**
     * get application version as long from String value
     *
     * @param ver application version
     * @return version as long
     */
    private long convertStringVerToLong(String ver) {
        // Each dot-separated segment fills a 16-bit slot counted from the right: "1.2.3" gives
        // (1<<32) + (2<<16) + 3.
        long _ver = 0;
        String version_parts[] = ver.split("\\.");

        for (int i = 0; i < version_parts.length; ++i) {
            // a segment with no digits, such as "beta", counts as 0
            version_parts[i] = "0" + version_parts[i].replaceAll("[^0-9]", "");

            // Results are comparable only between versions with the same segment count: "1.2"
            // gives 65538 while "1.2.0" gives 4295098368, and a segment above 65535 spills into
            // the next slot.
            _ver += (long) Float.parseFloat(version_parts[i]) << (16 * (version_parts.length - 1 - i));
        }

        return _ver;
    }

    /**
     * True only when a shown record exists for this id and its stored app version is older than
     * the running one.
     */
    protected boolean appUpdatedForCompain(int id) {
        boolean updated = false;
        String oldAppVersion = getShowedAppVerForCompain(id);

        if (!oldAppVersion.equals("0")) {
            String newAppVersion = mUtils.getAppVersion();
            int compare = compareVersions(oldAppVersion, newAppVersion);

            if (compare == -1) {
                updated = true;
            }
        }

        return updated;
    }

    protected void setRemoteInstalledApps(JSONArray arr) {
        synchronized (sync) {
            // The list is refilled in place; elements are stored as their toString form.
            mRemoteInstalledList.clear();

            if (arr.length() > 0) {
                for (int i = 0; i < arr.length(); ++i) {
                    try {
                        mRemoteInstalledList.add(arr.get(i).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    protected ArrayList<String> getRemoteInstalledApps() {
        synchronized (sync) {
            // Returns the live list rather than a copy, so the lock covers only the return, not
            // the caller's later use.
            return mRemoteInstalledList;
        }
    }

    protected void setRemotePromoApps(JSONArray arr) {
        synchronized (sync) {
            // Keeps the caller's array object itself; later changes to it show through the getter.
            mRemotePromoList = arr;
        }
    }

    protected JSONArray getRemotePromoApps() {
        synchronized (sync) {
            return mRemotePromoList;
        }
    }

    protected void setRemoteCompains(JSONArray array) {
        synchronized (sync) {
            // Same sharing as the promo list: the caller's array is stored as is.
            mRemoteCompains = array;
        }
    }

    protected JSONArray getRemoteCompains() {
        synchronized (sync) {
            return mRemoteCompains;
        }
    }

    /**
     * Get curent activity context. It useful to display window
     *
     * @return Activity context
     */
    protected Activity getCurrentContext() {
        // Null after onPause clears the reference or once the activity has been garbage collected.
        return mResumedActivity.get();
    }

    /**
     * Event handler on application activity onResume.
     * You should insert it in your code
     * <p/>
     * Example:
     * AppMessagesSession.onResume(RootActivity.this);
     *
     * @param activity Activity context
     */
    public static void onResume(Activity activity) {
        // Expected on the host activity's thread; it calls into the activity and, through
        // showActivity, may start one.
        final AppMessagesSession session = AppMessagesSession.getInstance();
        //if it not null and sdktk enabled
        if (session != null && session.SDK_ENABLED) {
            //log resume
            session.logDebug(activity.getClass().getSimpleName() + ": onResume");
            //checking onResume on catching exeptions on lazy initiation
            session.checkIsInitiatedAndStartIfNeeded();

            boolean allow = false;
            session.logDebug("onResume: last_task_id=" + session.mLastTaskId);
            session.logDebug("onResume: activity_task_id=" + activity.getTaskId());
            session.logDebug("onResume: mPreventNextOpenApp=" + session.mPreventNextOpenApp.get());

            // Shares the lock with onPause and showActivity, so context, task and timing fields
            // change together.
            synchronized (session.syncContext) {
                //create a new reference to the active Activity
                session.mResumedActivity = new WeakReference<>(activity);
                // Stored even for the SDK's own activity, so showActivity still sees a resumed
                // screen while a message is open.
                session.mResumedContext = activity.hashCode();

                //does nothing because to propertly handle onResume & onPause events
                //we should ignore Activities of AppMessages SDK
                if (activity instanceof AppMessagesActivity) {
                    session.logDebug("top activity AppMessagesActivity, ignore event");
                    // Returning here skips the task and timing logic, so closing a message never
                    // counts as a new app start.
                    return;
                }

                // Only logged; matching hash codes do not change any decision below.
                if (session.mPausedContext == session.mResumedContext) {
                    session.logDebug("Activity resumed from background");
                }

                //check for deny open app
                if (session.mLastTaskId != activity.getTaskId()) {
                    allow = true;
                    session.mPreventNextOpenApp.set(false);
                    session.mLastTaskId = activity.getTaskId();
                } else {
                    //if it passed large enouph time, then start new SDK session
                    if (SystemClock.elapsedRealtime() - session.pauseTime > AppMessagesSettings.INTERVAL_SESSION_CONTINUE) {
                        session.logDebug("onResume: reset session state");
                        session.mPreventNextOpenApp.set(false);

                        //we should close pendings if app activity not exist
                        synchronized (session.pendingTasks) {
                            int pendings = session.pendingTasks.size();
                            // Queued display tasks left over from before take priority over a
                            // fresh MSG_APP_START.
                            if (pendings == 0) {
                                allow = true; //no pendings, resume successfull
                            }
                        }
                    } else {
                        // Within the interval nothing is posted and queued tasks stay queued.
                        session.logDebug("onResume: resume last session");
                        //do resume previous session
                        return;
                    }
                }

                if (allow) {
                    //check for deny open app
                    if (!session.mPreventNextOpenApp.get()) {
                        session.logDebug("onResume: MSG_APP_START passed");
                        // The start request is handled on the background handler thread.
                        session.mHandler.sendEmptyMessage(AppMessagesHandler.MSG_APP_START);
                    } else {
                        session.logDebug("onResume: MSG_APP_START denied");
                    }
                } else {
                    session.logDebug("onResume: have pendingTasks, show it");
                    // Runs the queue without checking mShowMessageAccepted.
                    session.showActivity();
                }
            }
        }
    }

    /**
     * Event handler on application activity onPause.
     * You should insert it in your code
     * <p/>
     * Example:
     * AppMessagesSession.onPause(RootActivity.this);
     *
     * @param activity Activity context
     */
    public static void onPause(Activity activity) {

        final AppMessagesSession session = AppMessagesSession.getInstance();
        // Skipped when init was never called or the session was destroyed.
        if (session != null && session.SDK_ENABLED) {
            synchronized (session.syncContext) {
                //log pause
                session.logDebug(activity.getClass().getSimpleName() + ": onPause");
                session.logDebug("isFinishing=" + activity.isFinishing());
                session.logDebug("mPausedContext=" + session.mPausedContext);
                session.logDebug("mResumedContext=" + session.mResumedContext);
                session.logDebug("mActivityContext=" + activity.hashCode());

                //reset resumed context
                session.mResumedContext = -1;
                //clear the reference to Activity
                session.mResumedActivity.clear();

                //set paused context
                session.mPausedContext = activity.hashCode();
                //update pause timestamp
                session.pauseTime = SystemClock.elapsedRealtime();
            }
        }
    }

    /**
     * Deny attempts to display messages
     */
    public static void denyShowMessage() {
        final AppMessagesSession session = AppMessagesSession.getInstance();
        if (session != null && session.SDK_ENABLED) {
            // Later showActivity calls queue their work instead of launching.
            session.mShowMessageAccepted.set(false);
        }
    }

    /**
     * Allow attempts to display messages
     */
    public static void allowShowMessage() {
        final AppMessagesSession session = AppMessagesSession.getInstance();
        if (session != null && session.SDK_ENABLED) {
            session.mShowMessageAccepted.set(true);
            // Flushes work queued while messages were denied.
            session.showActivity();
        }
    }

    /**
     * show all pending displays
     */
    protected void showActivity() {
        // Works on the current static session, not on this object, so a replaced session flushes
        // the new one's queue.
        AppMessagesSession session = AppMessagesSession.getInstance();
        synchronized (session.pendingTasks) {
            if (session.pendingTasks.size() > 0) {
                session.logDebug("showMessage: pendingTasks: " + session.pendingTasks.size());
                // Two threads per flush, so the notification task and the display task of one
                // request may run together or in either order.
                ExecutorService threadsExecutor = Executors.newFixedThreadPool(2);
                for (Runnable task : session.pendingTasks) {
                    threadsExecutor.submit(task);
                }
                // shutdown lets the submitted tasks finish and then frees the pool's threads.
                threadsExecutor.shutdown();
                // Cleared while still holding the lock, so a task added during the flush cannot be
                // lost between submit and clear.
                session.pendingTasks.clear();
            }
        }
    }

    /**
     * Active Activity starter.
     *
     * @param intent - Start intent for Activity
     */
    protected void showActivity(final Intent intent, final Runnable notifications) {
        logDebug("showActivity called ...");

        synchronized (syncContext) {
            // With no resumed activity, the request is dropped rather than queued.
            if (mResumedContext != -1) {
                Activity context = getCurrentContext();

                if (context != null) {
                    if (mShowMessageAccepted.get()) {
                        logDebug("showActivity: show message");
                        // The notification runs on a separate thread, and the activity is started
                        // on the calling thread right after submitting it.
                        ExecutorService threadsExecutor = Executors.newFixedThreadPool(1);
                        threadsExecutor.submit(notifications);
                        threadsExecutor.shutdown();
                        cheakActivityThemeAndShowMessage(context, intent);
                    } else {
                        // The two tasks are queued until allowShowMessage or a fresh session in
                        // onResume runs them.
                        synchronized (pendingTasks) {
                            logDebug("showActivity:  pendingTasks ADD");
                            pendingTasks.add(new Runnable() {
                                @Override
                                public void run() {
                                    notifications.run();
                                }
                            });
                            pendingTasks.add(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the current activity at run time, so the message opens
                                    // on whatever is resumed then, or not at all.
                                    Activity context = getCurrentContext();
                                    if (context != null) {
                                        cheakActivityThemeAndShowMessage(context, intent);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on whichever thread calls it, including pool threads from flushed tasks.
     */
    private void cheakActivityThemeAndShowMessage(Activity context, Intent intent) {
        // Check for fullscreen mode
        final TypedArray ar = context.getTheme().obtainStyledAttributes(new int[]{
                        android.R.attr.windowFullscreen
                }
        );

        // Themes without the attribute default to not fullscreen.
        boolean isFullScreen = ar.getBoolean(0, false);

        // A TypedArray must be recycled once read; it is not touched afterwards.
        ar.recycle();

        // The launched activity reads this extra to match the host's fullscreen state.
        intent.putExtra("is_full_screen", isFullScreen);

        context.startActivity(intent);
    }

    static void onActivityResult(int requestCode, ActivityResult resultCode, Message websendMessage) {
        final AppMessagesSession session = AppMessagesSession.getInstance();
        if (session != null && session.SDK_ENABLED) {
            if (resultCode == ActivityResult.AR_OK) {
                // Only AR_OK forwards the message to the handler thread; any other result drops
                // it.
                session.mHandler.sendMessage(websendMessage);
            }
        }
    }

    protected void preventNextWindowOpen() {
        // Makes the next onResume in the same task, within the interval, skip MSG_APP_START.
        mPreventNextOpenApp.set(true);
    }

    /**
     * Get common parametes for SDK data exchange
     *
     * @param methodName name of method
     */
    protected JSONObject getCommonParams(String methodName) {
        JSONObject temp = new JSONObject();

        try {
            AppMessagesUtil util = AppMessagesUtil.getInstance();
            // The device id feeds ODIN.getODIN1, and the same value fills both id fields below.
            final String device_uvid = util.getDeviceID();
            final String ODIN = com.brivirel.appmessages.ODIN.getODIN1(device_uvid);
            temp.put("method", methodName);
            temp.put("sdkVersion", AppMessagesSettings.APP_SDK_VERSION);
            temp.put("applicationCode", APP_SDK_KEY);
            temp.put("applicationVersion", util.getAppVersion());
            temp.put("osVersion", android.os.Build.VERSION.RELEASE);
            temp.put("applicationLocale", util.getLanguageWithCountry());
            temp.put("applicationOpenUDID", ODIN);
            temp.put("applicationODIN", ODIN);
            temp.put("resolution", util.getResolution());
            // Always sent as 0.
            temp.put("adsIdentifier", 0);
        } catch (JSONException e) {
            e.printStackTrace();
            // Any failure returns an empty object rather than a partly filled one.
            temp = new JSONObject();
        }

        return temp;
    }
}
