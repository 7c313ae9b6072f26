/*
 * Drives the app-messages feature against a local CampaignServer. The server reads its campaigns
 * as a JSON array from a temp file, serves images from target/campaign-images and records each
 * request in received. Each test writes the campaign list with serve and starts the app through
 * AppHost. It then waits for the messages session by reading private fields of AppMessagesSession
 * by reflection, and waits for named requests by polling received while idling the main looper.
 * Assertions check the screen shown, the dialog's texts and buttons, the intents started and which
 * requests reached the server.
 */
package com.brivirel.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import campaignserver.CampaignServer;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.brivirel.appmessages.AppMessagesActivity;
import com.brivirel.calculator.activity.ActivityCalculator;
import com.brivirel.calculator.support.AppMessagesHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** App messages from the campaign server stand-in on 127.0.0.1, as the app shows them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppMessagesTest {
    /**
     * Every CampaignServer in this class, including those rebuilt mid-test, is constructed with
     * this same key.
     */
    private static final String KEY = "YOUR_GOOGLE_FREE_APP_KEY"; // the free build's secret key
    /**
     * The banner campaign's image URL; the banner test later reads the cache by this same URL, and
     * the file it ends with is written under mImages.
     */
    private static final String IMAGE_URL = "http://campaign-server.example/images/banner.png";
    /**
     * Image directory handed to the server; it lives under target, so files written here persist
     * between tests.
     */
    private final File mImages = new File("target/campaign-images");
    /**
     * Temp file holding the JSON array the server reads, rewritten by serve.
     */
    private File mCampaigns;
    private CampaignServer mServer;
    /**
     * One portrait host per test; runApp and the other helpers all drive this instance.
     */
    private final AppHost mHost = new AppHost(false, new InAppBillingServiceStandIn());

    /**
     * Builds one campaign's JSON with a single instance whose id is ten times the campaign id,
     * e.g. campaign 2 gets instance 20. start and end fill date_start and date_end. A null image
     * leaves out the PORTRAIT object; otherwise it is given as image/png at that URL.
     */
    private static String campaign(int id, String visibility, long start, long end, int days, String image) {
        return "{\"id\":" + id + ",\"days\":" + days + ",\"runs\":0,\"date_start\":" + start + ",\"date_end\":" + end
                + ",\"promotion_app_sdk_key\":\"other_app\",\"visibility\":\"" + visibility + "\",\"orientation_portrait\":1,"
                + "\"orientation_landscape\":1,\"match_runs_exactly\":0,\"each_update\":0,\"instances\":[{\"id\":" + (id * 10)
                + ",\"title\":\"Hello\",\"text\":\"Try our other app\",\"close_button_label\":\"Close\","
                + "\"action_button_label\":\"Open\",\"language_code\":\"en\",\"campaign_right_button_url\":\"http://shop.example/offer\""
                + (image == null ? "" : ",\"PORTRAIT\":{\"orientation\":\"PORTRAIT\",\"mime_type\":\"image/png\",\"image_url\":\"" + image + "\"}")
                + "}]}";
    }

    /**
     * Uses epoch seconds for a window from an hour ago to an hour ahead, e.g. at now 1000000 it
     * runs from 996400 to 1003600, with days 0 and no image.
     */
    private static String due(int id, String visibility) {
        long now = System.currentTimeMillis() / 1000;
        return campaign(id, visibility, now - 3600, now + 3600, 0, null);
    }

    /**
     * Joins the campaigns into one array, so serve() with no arguments writes [] and nothing is
     * offered.
     */
    private void serve(String... campaigns) throws Exception {
        Files.write(mCampaigns.toPath(), ("[" + String.join(",", campaigns) + "]").getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void setUp() throws Exception {
        mCampaigns = File.createTempFile("campaigns", ".json");
        mImages.mkdirs();
        // The empty list is written before the server is built, so the file holds valid JSON from
        // the first request.
        serve();
        mServer = new CampaignServer(KEY, mCampaigns, mImages, 80);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        // The graphic flag is a static field and outlives the test, so it is switched off again
        // after every test.
        graphicMessages(false);
    }

    /**
     * Calls the private static getInstance by reflection; awaitSession treats a null result as no
     * session yet.
     */
    private static Object session() throws Exception {
        Method getInstance = Class.forName("com.brivirel.appmessages.AppMessagesSession").getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        return getInstance.invoke(null);
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, so the name
     * must be declared there.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void graphicMessages(boolean enabled) throws Exception {
        Field f = Class.forName("com.brivirel.appmessages.AppMessagesSession").getDeclaredField("mGraphicInstancesEnabled");
        f.setAccessible(true);
        // A null owner works because the field is static.
        f.set(null, enabled);
    }

    private static int appRuns() throws Exception {
        Method runs = session().getClass().getDeclaredMethod("getAppRuns", boolean.class);
        runs.setAccessible(true);
        // Calls the private getAppRuns with false and unboxes the Integer; a null result would
        // throw on unboxing.
        return (Integer) runs.invoke(session(), false);
    }

    /** Waits until this app's messages session has its history, as the app's start leaves it. */
    private void awaitSession() throws Exception {
        // Polls up to 1500 times at 10 ms, about 15 seconds. A session left by an earlier test has
        // a different app context and is skipped until this application's session exists and its
        // lazy start flag is set.
        for (int i = 0; i < 1500; i++) {
            Object s = session();
            if (s != null && field(s, "mAppContext") == RuntimeEnvironment.getApplication()
                    && ((AtomicBoolean) field(s, "mLazyInitiated")).get()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no messages session");
    }

    /**
     * Counts entries starting with the method name and a space, so a longer name sharing the
     * prefix is not counted. The loop holds the list's lock so the server cannot add to it
     * mid-loop, as long as it adds under that lock.
     */
    private int count(String method) {
        int n = 0;
        synchronized (mServer.received) {
            for (String r : mServer.received) {
                n += r.startsWith(method + " ") ? 1 : 0;
            }
        }
        return n;
    }

    private void awaitRequest(String method, int times) throws Exception {
        // Sleeps up to 1000 rounds of 10 ms, idling the main looper each round so posted callbacks
        // run, until at least that many requests have arrived; the assert then fails after about
        // ten seconds.
        for (int i = 0; i < 1000 && count(method) < times; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(count(method) >= times); // earlier tests' sessions may still be asking
    }

    /** Starts the app (or, when it runs, starts it anew) and returns the screen shown once its messages are fetched. */
    private Activity runApp(boolean first) throws Exception {
        // Baseline taken before starting, so the waits below ask for one more than already seen,
        // e.g. 2 earlier fetches means waiting for 3. The get_service_info wait reuses this
        // get_data baseline.
        int fetches = count("get_data");
        if (first) {
            mHost.start();
        } else {
            // A later run re-initialises messages for the running application and its device
            // config instead of starting the host again.
            AppMessagesHelper.reinit(CalcApplication.single(), CalcApplication.single().getDeviceConfig());
        }
        awaitSession();
        // The app is brought back to the foreground only after the session is ready; the request
        // waits below follow it.
        mHost.returnToApp();
        awaitRequest("get_data", fetches + 1);
        awaitRequest("get_service_info", fetches + 1);
        // The screen returned by this final wait is what callers check.
        return mHost.run("wait");
    }

    /** Starts the app and waits for its message: the awaited requests may be earlier tests' sessions', and a banner downloads first. */
    private Activity runAppUntilMessage() throws Exception {
        Activity shown = runApp(true);
        // Up to ten more waits, stopping once an AppMessagesActivity shows; otherwise the last
        // screen is returned and the caller's instanceof check fails.
        for (int i = 0; i < 10 && !(shown instanceof AppMessagesActivity); i++) {
            shown = mHost.run("wait");
        }
        return shown;
    }

    @Test
    public void firstRunStoresRemoteHistoryAndLaterRunReadsIt() throws Exception {
        runApp(true);
        assertTrue(count("get_history") >= 1);
        int firstRuns = appRuns();
        assertTrue(firstRuns >= 1);
        // Takes the first name listed under .android/.secure in the app's files directory as the
        // stored history file.
        String name = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".android/.secure").list()[0];
        byte[] stored = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), ".android/.secure/" + name).toPath());
        assertTrue(stored.length > 0);
        // Decoding as ISO-8859-1 maps each byte to one char, so this checks that the text appRuns
        // does not appear in the stored bytes.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("appRuns"));
        // A file of the same name must also exist, non-empty, on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".android/.secure/" + name).length() > 0);

        // A server that has never seen the device would start it anew; the stored runs are read back.
        mServer.stop();
        mServer = new CampaignServer(KEY, mCampaigns, mImages, 80);
        runApp(false);
        // The count must exceed the first run's, showing the new run was added on top of the
        // stored one.
        assertTrue(appRuns() > firstRuns);
    }

    @Test
    public void dueTextCampaignIsShownAndItsActionRecorded() throws Exception {
        serve(due(1, "ONGOING"));
        Activity message = runAppUntilMessage();
        assertTrue(message instanceof AppMessagesActivity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hello", shadowOf(dialog).getTitle().toString());
        assertEquals("Try our other app", shadowOf(dialog).getMessage().toString());
        // The impression is awaited before any button is pressed, so it comes from showing the
        // message, not from a click.
        awaitRequest("add_impression", 1);
        message.onBackPressed();
        // Back is swallowed while the dialog waits for a choice, so the screen keeps running.
        assertFalse(message.isFinishing());

        // The positive button must open the instance's campaign_right_button_url as ACTION_VIEW,
        // report add_click, and finish the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(message).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://shop.example/offer", open.getDataString());
        awaitRequest("add_click", 1);
        assertTrue(message.isFinishing());
    }

    @Test
    public void closeButtonOnlyCloses() throws Exception {
        serve(due(1, "ONGOING"));
        Activity message = runAppUntilMessage();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button must finish the screen without starting anything; settle then lets
        // the calculator come back, and no click is ever reported.
        ShadowLooper.idleMainLooper();
        assertTrue(message.isFinishing());
        assertNull(shadowOf(message).getNextStartedActivity());
        mHost.settle();
        assertTrue(mHost.current() instanceof ActivityCalculator);
        assertEquals(0, count("add_click"));
    }

    @Test
    public void clickThatFailsIsRetriedLaterNotAtOnce() throws Exception {
        serve(due(1, "ONGOING"));
        runAppUntilMessage();
        // The server is down when the button is clicked, so the click report cannot arrive. A new
        // server then runs for a second with no add_click, showing the report is not resent at
        // once. The session's event pool is shut down afterwards so no pending send keeps running
        // past this test.
        mServer.stop();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Thread.sleep(1000);
        mServer = new CampaignServer(KEY, mCampaigns, mImages, 80);
        Thread.sleep(1000);
        assertEquals(0, count("add_click"));
        ((ExecutorService) field(field(session(), "mHandler"), "mSendEventsPool")).shutdownNow();
    }

    @Test
    public void textMessageWithNoLinkStillReportsItsAction() throws Exception {
        // The session is awaited first. The message screen is then built directly from intent
        // extras, bypassing the campaign list. There is no link extra, and the click must still be
        // reported.
        awaitSession();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppMessagesActivity.class).putExtra("type", "text")
                .putExtra("compaignID", 7).putExtra("instanceID", 70).putExtra("promotion_app_sdk_key", "other_app")
                .putExtra("header", "Hello").putExtra("message", "News").putExtra("message_ok", "OK").putExtra("message_cancel", "Close");
        Activity message = Robolectric.buildActivity(AppMessagesActivity.class, intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(message.isFinishing());
        awaitRequest("add_click", 1);
    }

    @Test
    public void imageCampaignShowsCachedBannerWithCloseButton() throws Exception {
        // Turns on the static graphic flag; tearDown turns it off.
        graphicMessages(true);
        // Writes a 60 by 40 single-colour PNG under the file name the image URL ends with, so the
        // server can serve it.
        Bitmap banner = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        banner.eraseColor(0xFF2E7D32);
        try (FileOutputStream out = new FileOutputStream(new File(mImages, "banner.png"))) {
            banner.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long now = System.currentTimeMillis() / 1000;
        serve(campaign(2, "ONGOING", now - 3600, now + 3600, 0, IMAGE_URL));
        Activity message = runAppUntilMessage();
        assertTrue(message instanceof AppMessagesActivity);
        int imageId = message.getResources().getIdentifier("appmessages_image", "id", message.getPackageName());
        // A drawable on the image view shows the banner was loaded.
        assertNotNull(((ImageView) message.findViewById(imageId)).getDrawable());
        int closeId = message.getResources().getIdentifier("appmessages_close", "id", message.getPackageName());
        message.findViewById(closeId).performClick();
        assertTrue(message.isFinishing());

        // Reading the cached banner again leaves no file open.
        Method getImage = Class.forName("com.brivirel.appmessages.AppMessagesImageCache").getDeclaredMethod("getImage", String.class);
        getImage.setAccessible(true);
        // The static no-argument get supplies the cache instance that getImage is invoked on with
        // the banner URL.
        Method cache = getImage.getDeclaringClass().getDeclaredMethod("get");
        cache.setAccessible(true);
        // Counts this process's open descriptors in /proc/self/fd, then reads the banner twenty
        // times. A margin under ten new descriptors allows for unrelated ones but catches one left
        // open per read.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertNotNull(getImage.invoke(cache.invoke(null), IMAGE_URL));
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void imageThatCannotBeLoadedShowsNothing() throws Exception {
        graphicMessages(true);
        long now = System.currentTimeMillis() / 1000;
        // missing.png is never written to the image directory, so the calculator must stay on
        // screen.
        serve(campaign(2, "ONGOING", now - 3600, now + 3600, 0, "http://campaign-server.example/images/missing.png"));
        assertTrue(runApp(true) instanceof ActivityCalculator);
    }

    @Test
    public void campaignRulesDecideWhatIsShown() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Campaign 3's window ended an hour ago, campaign 4 is current but has days 5, and
        // campaign 5 is a current ONETIME campaign.
        serve(campaign(3, "ONGOING", now - 7200, now - 3600, 0, null), campaign(4, "ONGOING", now - 3600, now + 3600, 5, null),
                due(5, "ONETIME"));
        Activity message = runAppUntilMessage();
        assertTrue(message instanceof AppMessagesActivity);
        awaitRequest("add_impression", 1);
        // The impression body must name compaignID 5, so campaign 5 is the one shown.
        assertTrue(mServer.received.toString().contains("\"compaignID\":5"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        mHost.settle();
        // After it is closed, a later run shows no message, so the ONETIME campaign is not offered
        // again.
        assertTrue(runApp(false) instanceof ActivityCalculator);
    }

    @Test
    public void serverDownShowsNothingAndBreaksNothing() throws Exception {
        // With the server down from the start, the app must still reach the calculator and compute
        // 6 times 7 as 42.
        mServer.stop();
        mHost.start();
        mHost.returnToApp();
        assertTrue(mHost.run("wait") instanceof ActivityCalculator);
        mHost.run("digit6 mul digit7 equal");
        assertEquals("42", mHost.text(com.brivirel.calculator.gp.R.id.display));
    }

    @Test
    public void sessionThatCouldNotStartStartsOnTheNextResume() throws Exception {
        mHost.start();
        awaitSession();
        mServer.stop();
        // Stored history is removed from both the files directory and external storage while the
        // server is down.
        for (File dir : new File[] {RuntimeEnvironment.getApplication().getFilesDir(), Environment.getExternalStorageDirectory()}) {
            for (File stored : new File(dir, ".android/.secure").listFiles()) {
                stored.delete(); // no history here, and no server to ask for it
            }
        }
        AppMessagesHelper.reinit(CalcApplication.single(), CalcApplication.single().getDeviceConfig());
        Thread.sleep(7000); // it has asked for the history three times by now
        // Then waits up to 15 seconds for the in-progress flag to clear, so the failed start has
        // ended before the server returns.
        for (int i = 0; i < 1500 && (Boolean) field(session(), "mLazyInitiateInProgress"); i++) {
            Thread.sleep(10);
        }
        mServer = new CampaignServer(KEY, mCampaigns, mImages, 80);
        // This resume must now start the session, shown by the awaited session and a get_data
        // request.
        mHost.returnToApp();
        awaitSession();
        awaitRequest("get_data", 1);
    }

    @Test
    public void versionNameWithWordsStartsTheSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The version name carries words after its numbers; the session must still start.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1.beta";
        AppMessagesHelper.reinit(CalcApplication.single(), CalcApplication.single().getDeviceConfig());
        awaitSession();
    }

    @Test
    public void deviceWithNoMacOrPhoneIdIsKnownByItsAndroidId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // Clears the Wi-Fi MAC and the telephony device id and sets ANDROID_ID. AppMessagesUtil is
        // built through its private Context constructor, and getDeviceID must return that id.
        shadowOf(info).setMacAddress(null);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e1b2d4e6f");
        Constructor<?> util = Class.forName("com.brivirel.appmessages.AppMessagesUtil").getDeclaredConstructor(Context.class);
        util.setAccessible(true);
        Method deviceId = util.getDeclaringClass().getDeclaredMethod("getDeviceID");
        deviceId.setAccessible(true);
        assertEquals("5f3a9c0e1b2d4e6f", deviceId.invoke(util.newInstance(app)));
    }
}
