/*
 * Checks the help screen opened from the calculator's Help menu through AppHost. It covers the
 * page its WebView with id 50 loads and how its link handlers route mail, store and web links. It
 * also checks that the page-script bridge can open a dialog from another thread, and how the help
 * sync downloads, rewrites and keeps pages served by a LocalServer. setUp starts a fresh host for
 * every test. openHelp then waits on HelpManager's static sFetchLock until the sync ends, so later
 * checks see its final result.
 */
package com.brivirel.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.brivirel.calculator.activity.ActivityCalculator;
import com.brivirel.calculator.activity.ActivityHelpMore;
import com.brivirel.help.BaseActivityHelp;
import com.brivirel.help.HelpManager;
import com.brivirel.help.HelpNameGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {
    /**
     * The bundled asset page, shown when no synced local copy exists.
     */
    private static final String BUNDLED = "file:///android_asset/help/gp_free/help_en.html";
    /**
     * Site path under which the help pages and the logo are served.
     */
    private static final String SITE = "/calculator_pro_gp/";
    /**
     * Holds one absolute image URL on the help site and one relative image, so the sync's
     * rewriting of each can be checked.
     */
    private static final String HELP_PAGE = "<html><body><p>Keys</p><img src=\"http://help.example" + SITE + "img/logo.png\"><img src=\"keys.png\"></body></html>";
    private AppHost mHost;

    @Before
    public void setUp() throws Exception {

        mHost = new AppHost(false, new InAppBillingServiceStandIn());
        mHost.start();
    }

    /** Opens Help and waits until its page sync has ended. */
    private Activity openHelp() throws Exception {
        Activity help = mHost.run("Help");
        java.lang.reflect.Field f = HelpManager.class.getDeclaredField("sFetchLock");
        f.setAccessible(true);
        AtomicBoolean lock = (AtomicBoolean) f.get(null);
        // Polls up to 500 times at 10 ms, idling the main looper so the sync's callbacks run;
        // fails if the lock is still held after about five seconds.
        for (int i = 0; i < 500 && lock.get(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(lock.get());
        return help;
    }

    private static String page(Activity help) {
        return shadowOf((WebView) help.findViewById(50)).getLastLoadedUrl();
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private LocalServer site(String helpPage, byte[] logo) throws Exception {
        LocalServer server = new LocalServer(null);
        // Serves help_en, more_en and the logo under SITE; the logo bytes come from the caller so
        // a test can serve a broken image.
        server.files.put(SITE + "help_en.html", helpPage.getBytes(StandardCharsets.UTF_8));
        server.files.put(SITE + "more_en.html", "<html><body>More</body></html>".getBytes(StandardCharsets.UTF_8));
        server.files.put(SITE + "img/logo.png", logo);
        return server;
    }

    private static File temp() {
        return new File(HelpManager.getHomeDir() + "/temp/");
    }

    @Test
    public void helpScreenShowsBundledPageAndBackCloses() throws Exception {
        Activity help = openHelp();
        assertTrue(help instanceof ActivityHelpMore);
        assertEquals(BUNDLED, page(help));
        // The view with id 10 must have zero height while the bundled page shows.
        assertEquals(0, help.findViewById(10).getHeight());
        assertTrue(mHost.run("imagebutton_back") instanceof ActivityCalculator);
    }

    @Test
    public void linksLeaveOrStayInThePage() throws Exception {
        Activity help = openHelp();
        WebView web = (WebView) help.findViewById(50);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Registers a mail app for message/rfc822 sends so a mailto link has something to resolve
        // to.
        Intent mail = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        ResolveInfo mailer = new ResolveInfo();
        mailer.activityInfo = new android.content.pm.ActivityInfo();
        mailer.activityInfo.packageName = "mail.app";
        mailer.activityInfo.name = "Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(mail, mailer);

        // The mailto link is handled here. A chooser wraps a send whose text includes version 1.0
        // and whose recipient is the address without the query.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com?subject=Hi"));
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("1.0"));
        assertEquals("help@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Store and web links open outside the app, while the bundled file URL returns false and
        // stays in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(help).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/"));
        assertEquals("https://example.com/", shadowOf(help).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/help/gp_free/help_en.html"));

        // The help module's own link handler, with no app for mail messages.
        java.lang.reflect.Field base = BaseActivityHelp.class.getDeclaredField("mWebViewClient");
        base.setAccessible(true);
        // checkActivities makes starting an unresolvable intent throw, and the mail app is
        // removed. The module's own handler must still return true for mailto.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(mail, "mail.app");
        assertTrue(((WebViewClient) base.get(help)).shouldOverrideUrlLoading(web, "mailto:help@example.com"));
    }

    @Test
    public void pageScriptOpensItsDialogFromTheBridgeThread() throws Exception {
        Activity help = openHelp();
        for (String name : new String[] {"mJSHandlerHelp", "mJSHandlerMore"}) {
            java.lang.reflect.Field f = BaseActivityHelp.class.getDeclaredField(name);
            f.setAccessible(true);
            Object bridge = f.get(help);
            // A one-slot array carries any failure out of the lambda, which cannot assign a local
            // variable.
            Throwable[] failed = new Throwable[1];
            Thread script = new Thread(() -> {
                try {
                    // Each bridge's openAndroidDialog is called from a new thread, as page script
                    // would call it, and must not throw there. After idling the main looper, a
                    // dialog with the expected title must be showing.
                    bridge.getClass().getMethod("openAndroidDialog").invoke(bridge);
                } catch (Throwable e) {
                    failed[0] = e;
                }
            });
            script.start();
            script.join();
            assertEquals(null, failed[0]);
            ShadowLooper.idleMainLooper();
            assertEquals("DANGER!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void languageWithoutItsOwnPageIsLookedUpWhereItsPageIsSaved() throws Exception {
        HelpManager.init(RuntimeEnvironment.getApplication(), new HelpNameGenerator("http://help.example" + SITE, "help/gp_free/"));
        // A French lookup resolves to the en directory's help and more pages under the help home.
        assertEquals(new File(HelpManager.getHomeDir() + "/en/help_en.html"), new File(HelpManager.getHelpLocalPath("fr")));
        assertEquals(new File(HelpManager.getHomeDir() + "/en/more_en.html"), new File(HelpManager.getMoreLocalPath("fr")));
    }

    @Test
    public void syncDownloadsPageAndImageThenShowsLocalCopy() throws Exception {
        try (LocalServer server = site(HELP_PAGE, png())) {
            openHelp();
            File local = new File(HelpManager.getHelpLocalPath("en"));
            String saved = new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8);
            // The saved page has the absolute logo URL rewritten to logo.png and keeps keys.png as
            // it was.
            assertTrue(saved.contains("src=\"logo.png\"><img src=\"keys.png\""));
            // The download as received is kept beside the page with a .raw suffix, and the logo is
            // saved in the same directory.
            assertEquals(HELP_PAGE, new String(Files.readAllBytes(new File(local + ".raw").toPath()), StandardCharsets.UTF_8));
            assertTrue(new File(local.getParentFile(), "logo.png").exists());
            assertTrue(new File(HelpManager.getMoreLocalPath("en")).exists());

            mHost.run("imagebutton_back");
            // The local page is overwritten with kept. Reopening shows it by file URL, and the
            // file still reads kept, so the second sync left it in place.
            Files.write(local.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
            Activity help = openHelp();
            assertEquals("file:///" + HelpManager.getHelpLocalPath("en"), page(help));
            assertEquals("kept", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void missingPageOrBadImageKeepsBundledPage() throws Exception {
        try (LocalServer server = site(HELP_PAGE, "not an image".getBytes(StandardCharsets.UTF_8))) {
            openHelp();
            // A logo that is not an image makes the sync drop the page: no local copy, and nothing
            // left in the temp directory.
            assertFalse(new File(HelpManager.getHelpLocalPath("en")).exists());
            assertEquals(0, temp().list().length);

            // Next the page itself is removed from the site. Still no local copy is made, and the
            // bundled page is shown.
            server.files.remove(SITE + "help_en.html");
            mHost.run("imagebutton_back");
            openHelp();
            assertFalse(new File(HelpManager.getHelpLocalPath("en")).exists());
            mHost.run("imagebutton_back");
            assertEquals(BUNDLED, page(openHelp()));
        }
    }
}
