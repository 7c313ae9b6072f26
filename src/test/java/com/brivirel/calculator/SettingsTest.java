/*
 * Drives the calculator and its settings screen under Robolectric through AppHost. Its run method
 * takes a line of space-separated steps (view id names, "Settings", or forms like "ltSkinLogo:2")
 * and returns an Activity. Billing goes through a subclass of InAppBillingServiceStandIn that
 * counts buy-intent requests and can mark products owned, so a test can tell an attempted purchase
 * from none. setUp starts a fresh host before each test, and private state is read by reflection.
 */
package com.brivirel.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.brivirel.calctest.ui.CurvedCalcButton;
import com.brivirel.calctest.ui.ModernCalcButton;
import com.brivirel.calctest.ui.ModernEqualsCalcButton;
import com.brivirel.calctest.ui.ModernZeroCalcButton;
import com.brivirel.calculator.activity.ActivityCalculator;
import com.brivirel.calculator.activity.SettingsActivity;
import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.utils.Prefs;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String FULL = "com.brivirel.calculator.gp_full";
    /**
     * Counts getBuyIntent calls. It starts at 0 in every test because JUnit makes a new instance
     * for each test method.
     */
    private int mBuyRequests;
    private final InAppBillingServiceStandIn mBilling = new InAppBillingServiceStandIn() {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            mBuyRequests++;
            return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
        }
    };
    private AppHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new AppHost(false, mBilling);
        mHost.start();
    }

    private SoundPool soundPool() throws Exception {
        // Reads private fields by name, mSoundPlayer and then its mSoundPool, so renaming either
        // field breaks these tests only at run time.
        Object player = field(mHost.current(), ActivityCalculator.class, "mSoundPlayer");
        return (SoundPool) field(player, player.getClass(), "mSoundPool");
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField sees only fields declared on type itself, not inherited ones, which is
        // why the class is passed separately from owner.
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static ViewGroup pager(Activity settings) {
        return (ViewGroup) settings.findViewById(R.id.pager);
    }

    @Test
    public void soundToggleMakesKeysClick() throws Exception {
        Activity settings = mHost.run("Settings");
        assertFalse(((ToggleButton) settings.findViewById(R.id.toggleSound)).isChecked());
        // Sound starts off, so this toggle turns it on and the digit1 press must play the click.
        mHost.run("toggleSound imagebutton_back digit1");
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.click));

        shadowOf(soundPool()).clearPlayed();
        // The setting persists, so toggling again turns sound off and digit2 must stay silent. The
        // record was cleared just above so that only this press counts.
        mHost.run("Settings toggleSound imagebutton_back digit2");
        assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.click));
    }

    @Test
    public void historyToggleHidesHistoryLine() throws Exception {
        Activity calc = mHost.run("Settings toggleHistory imagebutton_back");
        // One toggle hides the history line. The second run toggles it back, and the typed 1+ then
        // shows there.
        assertEquals(View.INVISIBLE, calc.findViewById(R.id.historyDisplay).getVisibility());
        calc = mHost.run("Settings toggleHistory imagebutton_back digit1 plus");
        assertEquals(View.VISIBLE, calc.findViewById(R.id.historyDisplay).getVisibility());
        assertEquals("1+", mHost.text(R.id.historyDisplay));
    }

    @Test
    public void freeBuildListsDefaultSkinAndUpgradeTile() throws Exception {
        Activity settings = mHost.run("Settings");
        assertEquals(2, pager(settings).getChildCount());
        assertEquals(R.id.ltSkinLogo, pager(settings).getChildAt(0).getId());
        assertEquals(R.id.ltUpgradeLogo, pager(settings).getChildAt(1).getId());
        // A disabled dot marks the current page, here page 0.
        assertFalse(((ViewGroup) settings.findViewById(R.id.dots)).getChildAt(0).isEnabled());
        assertNotNull(settings.findViewById(android.R.id.content).findViewWithTag("advert_banner"));
        assertTrue(mHost.run("ltSkinLogo") instanceof ActivityCalculator);
        assertEquals("default", Prefs.getDefaultSkin(mHost.current()));
    }

    @Test
    public void upgradeTileBuysNothingAndIgnoresADoubleTap() throws Exception {
        Activity settings = mHost.run("Settings ltUpgradeLogo ltUpgradeLogo");
        // The second tap right after the first is ignored, so only one buy request reaches
        // billing.
        assertEquals(1, mBuyRequests);
        Thread.sleep(2100); // the code times taps on the wall clock
        mHost.run("ltUpgradeLogo");
        assertEquals(2, mBuyRequests);
        assertFalse(Prefs.isUpgraded(settings));
        assertEquals(2, pager(settings).getChildCount());
    }

    @Test
    public void ownedProductUpgradesAndUnlocksSkins() throws Exception {
        assertNotNull(mHost.current().findViewById(android.R.id.content).findViewWithTag("advert_banner"));
        // The product is marked owned before Settings opens, which is the screen this test expects
        // to detect it and upgrade.
        mBilling.setOwned(FULL);
        Activity settings = mHost.run("Settings");
        assertTrue(Prefs.isUpgraded(settings));
        assertTrue(settings instanceof SettingsActivity);
        assertEquals(3, pager(settings).getChildCount());
        // The upgrade adds a tile. The ":2" and ":1" steps below pick among the tiles that share
        // the ltSkinLogo id.
        assertEquals(R.id.ltSkinLogo, pager(settings).getChildAt(2).getId());
        assertNull(settings.findViewById(android.R.id.content).findViewWithTag("advert_banner"));

        Activity calc = mHost.run("ltSkinLogo:2");
        assertEquals("modern", Prefs.getDefaultSkin(calc));
        assertTrue(calc.findViewById(R.id.digit1) instanceof ModernCalcButton);
        assertTrue(calc.findViewById(R.id.equal) instanceof ModernEqualsCalcButton);
        assertTrue(calc.findViewById(R.id.digit0) instanceof ModernZeroCalcButton);
        assertNull(calc.findViewById(android.R.id.content).findViewWithTag("advert_banner"));
        mHost.run("digit1 plus digit2 equal");
        assertEquals("3", mHost.text(R.id.display));

        calc = mHost.run("Settings ltSkinLogo:1");
        assertTrue(calc.findViewById(R.id.digit1) instanceof CurvedCalcButton);
        mHost.run("digit4 mul digit2 equal");
        assertEquals("8", mHost.text(R.id.display));
    }

    @Test
    public void swipeMovesToTheNextPageAndItsDot() throws Exception {
        Activity settings = mHost.run("Settings");
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        ViewGroup pager = pager(settings);
        long t = android.os.SystemClock.uptimeMillis();
        // A leftward drag from x 250 to x 50 over 40 ms turns to the next page. All three events
        // carry down time t, as one gesture needs.
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 250, 50, 0));
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 150, 50, 0));
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(1, ((com.brivirel.calculator.ui.HorizontalPager) pager).getCurrentScreen());
        ViewGroup dots = (ViewGroup) settings.findViewById(R.id.dots);
        assertTrue(dots.getChildAt(0).isEnabled());
        // The disabled flag has moved to the dot of page 1.
        assertFalse(dots.getChildAt(1).isEnabled());
    }

    @Test
    public void backKeyClosesSettings() throws Exception {
        assertTrue(mHost.run("Settings imagebutton_back") instanceof ActivityCalculator);
    }
}
