/*
 * Exercises the calculator screen in Robolectric by clicking keys found by their R.id field names
 * and reading the display after each click. start builds and sets up ActivityCalculator and keeps
 * its controller so configuration changes can be replayed on it. press splits a space-separated
 * key list, clicks each view and idles the main looper so queued work finishes before the next
 * key. Landscape tests reach the scientific keys; some tests start through AppHost to reach menus
 * and on-screen buttons.
 */
package com.brivirel.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brivirel.calctest.ui.CurvedHorizontalLine;
import com.brivirel.calctest.ui.CurvedVerticalLine;
import com.brivirel.calculator.activity.ActivityCalculator;
import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.ui.NonScalingBackgroundDrawable;
import com.brivirel.calculator.utils.CalcUtil;
import com.brivirel.calculator.utils.Prefs;

import java.math.BigDecimal;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalculatorKeysTest {
    /**
     * Set by start; the rotation test replays configuration changes through it.
     */
    private ActivityController<ActivityCalculator> mController;

    private ActivityCalculator start() {
        mController = Robolectric.buildActivity(ActivityCalculator.class).setup();
        return mController.get();
    }

    /**
     * Each name is read as a public static field of R.id by reflection, so an unknown name throws
     * NoSuchFieldException. An empty string or a double space yields an empty name and throws too.
     */
    static String press(android.app.Activity a, String keys) throws Exception {
        for (String key : keys.split(" ")) {
            a.findViewById(R.id.class.getField(key).getInt(null)).performClick();
            ShadowLooper.idleMainLooper();
        }
        return display(a);
    }

    static String display(android.app.Activity a) {
        return ((TextView) a.findViewById(R.id.display)).getText().toString();
    }

    @Test
    public void startsShowingZeroAndLabelledKeys() throws Exception {
        ActivityCalculator a = start();
        assertEquals("0", display(a));
        assertEquals("7", ((TextView) a.findViewById(R.id.digit7)).getLayout().getText().toString());
        assertEquals("×", ((TextView) a.findViewById(R.id.mul)).getLayout().getText().toString());
    }

    @Test
    public void startFromALinkSendsItsCampaignWithTheScreenHit() throws Exception {
        // The link's utm_source must appear as &cs=news in a Tracker log line that also contains
        // send.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), ActivityCalculator.class).setData(Uri.parse("http://calc.example/?utm_source=news"));
        Robolectric.buildActivity(ActivityCalculator.class, link).setup();
        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            // Once any item matches, sent stays true.
            sent |= item.msg.contains(" send ") && item.msg.contains("&cs=news");
        }
        assertTrue(sent);
    }

    @Test
    public void menuInfoShowsVersion() throws Exception {
        AppHost host = new AppHost(false, new com.android.vending.billing.InAppBillingServiceStandIn());
        host.start();
        host.run("Info");
        // The Info menu item opens a dialog whose version view must read Version 1.0.
        assertEquals("Version 1.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.version)).getText().toString());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void onScreenButtonsWhereTheConfigShowsThem() throws Exception {
        AppHost host = new AppHost(false, new com.android.vending.billing.InAppBillingServiceStandIn());
        host.start();
        // At hdpi qualifiers btn_settings is clicked, and it must open SettingsActivity.
        assertTrue(host.run("btn_settings") instanceof com.brivirel.calculator.activity.SettingsActivity);
    }

    @Test
    public void arithmetic() throws Exception {
        ActivityCalculator a = start();
        // Multiplication binds first: 12 + 3 × 2 gives 18, not 30.
        assertEquals("18", press(a, "digit1 digit2 plus digit3 mul digit2 equal"));
        assertEquals("3.5", press(a, "digit7 div digit2 equal"));
        // A second operator replaces the first, so 5 plus mul 3 gives 15.
        assertEquals("15", press(a, "digit5 plus mul digit3 equal"));
        // Dividing by zero shows the infinity sign rather than failing.
        assertEquals("∞", press(a, "digit1 div digit0 equal"));
        // An operator after equal continues from the result: 3 then + 1 gives 4.
        assertEquals("4", press(a, "digit3 equal plus digit1 equal"));
        // A digit after equal starts a new number instead of appending to 4.
        assertEquals("9", press(a, "digit9"));
    }

    @Test
    public void equalAloneShowsZero() throws Exception {
        assertEquals("0", press(start(), "equal"));
    }

    @Test
    public void clearThenAllClear() throws Exception {
        ActivityCalculator a = start();
        // c clears only the entry 56 and leaves 2 + pending, showing 0 and switching the key to
        // AC. The second c clears everything, so 5 = gives 5, not 7.
        assertEquals("0", press(a, "digit2 plus digit5 digit6 c"));
        assertEquals(CalcController.AcMode.AC, CalcController.single().getAc());
        press(a, "c");
        assertEquals("5", press(a, "digit5 equal"));
    }

    @Test
    public void signAndDot() throws Exception {
        ActivityCalculator a = start();
        assertEquals("-8", press(a, "digit8 plusminus"));
        press(a, "c c");
        // A second dot in one number is ignored, so 1..5 shows 1.5.
        assertEquals("1.5", press(a, "digit1 dot dot digit5"));
    }

    @Test
    public void memory() throws Exception {
        ActivityCalculator a = start();
        // 5 is added to memory and 3 subtracted, so MR recalls 2. After mc, MR leaves the typed 7
        // on the display.
        press(a, "digit5 mp");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Added 5"));
        press(a, "c digit3 mm c");
        assertEquals("2", press(a, "mr"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Subtracted"));
        press(a, "c digit7 mc");
        assertEquals("Memory cleared", ShadowToast.getTextOfLatestToast());
        assertEquals("7", press(a, "mr"));
    }

    @Test
    @Config(qualifiers = "land")
    public void percentAndBrackets() throws Exception {
        ActivityCalculator a = start();
        // 50% gives 0.5. The bracket sum 2+3 is taken before × 4, giving 20. A lone closing
        // bracket is ignored, so 6 = gives 6.
        assertEquals("0.5", press(a, "digit5 digit0 percent equal"));
        assertEquals("20", press(a, "braceLeft digit2 plus digit3 braceRight mul digit4 equal"));
        assertEquals("6", press(a, "braceRight digit6 equal"));
    }

    @Test
    @Config(qualifiers = "land")
    public void scientificKeys() throws Exception {
        ActivityCalculator a = start();
        assertEquals("9", press(a, "digit3 funcXpov2 equal"));
        assertEquals("8", press(a, "digit2 funcXpov3 equal"));
        // y to the x of 2 and 10 gives 1024, shown grouped with a comma.
        assertEquals("1,024", press(a, "digit2 funcYX digit1 digit0 equal"));
        assertEquals("120", press(a, "digit5 funcFactorial equal"));
        assertEquals("4", press(a, "c funcRoot digit1 digit6 equal"));
        // The nth-root key applied to 27 gives 3, and the log key applied to 100 gives 2.
        assertEquals("3", press(a, "c funcRootN digit2 digit7 equal"));
        assertEquals("2", press(a, "c funcLogN digit1 digit0 digit0 equal"));
        assertEquals("0.25", press(a, "c func1divX digit4 equal"));
        // Sine works in degrees by default, so sin 30 is 0.5.
        assertEquals("0.5", press(a, "c funcSin digit3 digit0 equal"));
        assertTrue(press(a, "c funcExp digit1 equal").startsWith("2.718281828"));
        // 2 EE 3 is 2 × 10³, grouped as 2,000; the digit right after the previous equal starts a
        // fresh number.
        assertEquals("2,000", press(a, "digit2 funcEE digit3 equal"));
        assertTrue(press(a, "c funcPi").startsWith("3.14159"));
        // Only the range -1 to below 1 is checked.
        double rnd = Double.parseDouble(press(a, "funcRnd"));
        assertTrue(rnd >= -1 && rnd < 1);
    }

    @Test
    public void groupedTextKeepsEveryDigitAndParsesAgainInAnyLocale() {
        // Grouping by threes puts commas in: 12345 becomes 12,345.
        assertEquals("12,345", CalcUtil.getGrouppedString(new BigDecimal(12345), 3));
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            // The grouped text goes back through the String overload with a German default locale
            // and must still be 1,234.5, so the output does not follow the default locale's
            // separators.
            assertEquals("1,234.5", CalcUtil.getGrouppedString(CalcUtil.getGrouppedString(new BigDecimal("1234.5"), 9), 9, false));
        } finally {
            // Restored in finally so later tests keep their default locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void secondFunctions() throws Exception {
        ActivityCalculator a = start();
        press(a, "func2nd");
        // func2nd relabels sin as sin⁻¹, so inverse sine of 0.5 gives 30 degrees.
        assertEquals("sin⁻¹", ((TextView) a.findViewById(R.id.funcSin)).getLayout().getText().toString());
        assertEquals("30", press(a, "funcSin digit0 dot digit5 equal"));
        // In this mode the ln key turns 8 into 3 and the exp key turns 3 into 8, consistent with
        // base-2 log and power.
        assertEquals("3", press(a, "c funcLn digit8 equal"));
        assertEquals("8", press(a, "c funcExp digit3 equal"));
        press(a, "func2nd");
        assertEquals("sin", ((TextView) a.findViewById(R.id.funcSin)).getLayout().getText().toString());
        // Pressing func2nd again restores plain sine.
        assertEquals("0.5", press(a, "c funcSin digit3 digit0 equal"));
    }

    @Test
    @Config(qualifiers = "land")
    public void radianMode() throws Exception {
        ActivityCalculator a = start();
        // funcDeg switches to radians, shows Rad and stores RAD in Prefs. Sine of 30 radians is
        // about -0.988, not 0.5.
        press(a, "funcDeg");
        assertEquals("Rad", ((TextView) a.findViewById(R.id.degreeIndicator)).getText().toString().trim());
        assertEquals(CalcApplication.DegreeMode.RAD, Prefs.getDegreeMode(a));
        assertTrue(press(a, "funcSin digit3 digit0 equal").startsWith("-0.988"));
    }

    @Test
    public void historyLineShowsOperatorAsIcon() throws Exception {
        ActivityCalculator a = start();
        press(a, "digit1 digit2 plus digit3");
        TextView history = (TextView) a.findViewById(R.id.historyDisplay);
        // The text reads 12+3, but the plus is drawn by exactly one ImageSpan.
        assertEquals("12+3", history.getText().toString());
        android.text.Spanned spanned = (android.text.Spanned) history.getText();
        assertEquals(1, spanned.getSpans(0, spanned.length(), com.brivirel.calculator.ui.ImageSpan.class).length);
    }

    @Test
    public void swipeDeletesLastSymbol() throws Exception {
        ActivityCalculator a = start();
        press(a, "digit1 digit2 digit3");
        View display = a.findViewById(R.id.display);
        long t = SystemClock.uptimeMillis();
        // A leftward drag from x 200 to 40 within 40 ms must delete the last digit, turning 123
        // into 12.
        display.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 20, 0));
        display.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 20, 0));
        display.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 40, 20, 0));
        assertEquals("12", display(a));
    }

    @Test
    public void copyAndPaste() throws Exception {
        ActivityCalculator a = start();
        press(a, "digit4 digit2");
        // A long click opens the copy and paste dialog; copy puts 42 on the clipboard and shows a
        // Copied toast.
        a.findViewById(R.id.display).performLongClick();
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.copy).performClick();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("42", clip.getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        // Paste takes 45, ignores abc and keeps 45, trims surrounding space and a newline to 7,
        // and rejects 8f, keeping 7.
        assertEquals("45", paste(a, "45"));
        assertEquals("45", paste(a, "abc"));
        assertEquals("7", paste(a, " 7\n"));
        assertEquals("7", paste(a, "8f"));
    }

    /**
     * Each call sets the clipboard, opens the long-click dialog again and presses paste.
     */
    private static String paste(ActivityCalculator a, String text) {
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
        a.findViewById(R.id.display).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.paste).performClick();
        return display(a);
    }

    @Test
    public void thinCurvedLinesAndPreviewBackgroundsDraw() {
        Context c = RuntimeEnvironment.getApplication();
        // Passes if layout and drawing finish without throwing.
        new CurvedHorizontalLine(c).layout(0, 0, 100, 2);
        new CurvedVerticalLine(c).layout(0, 0, 2, 100);
        // Reports edit mode so the background drawable is drawn for a view in edit mode.
        View preview = new View(c) {
            @Override
            public boolean isInEditMode() {
                return true;
            }
        };
        new NonScalingBackgroundDrawable(c, preview, R.drawable.btn_curved_pressed).draw(new Canvas());
    }

    @Test
    public void rotationKeepsTypedNumber() throws Exception {
        ActivityCalculator a = start();
        // 7 + 89 is typed before rotating to land. The display must keep 89, and equal gives 96,
        // so the pending addition survived.
        press(a, "digit7 plus digit8 digit9");
        RuntimeEnvironment.setQualifiers("land");
        mController.configurationChange();
        // The activity is read from the controller again after each change, since it may be a new
        // instance.
        assertEquals("89", display(mController.get()));
        assertEquals("96", press(mController.get(), "equal"));
        RuntimeEnvironment.setQualifiers("port");
        mController.configurationChange();
        assertEquals("96", display(mController.get()));
        // Rotating back to portrait keeps 96, and + 1 gives 97.
        assertEquals("97", press(mController.get(), "plus digit1 equal"));
    }
}
