/*
 * Keeps a stack of ActivityController objects whose top is the screen in front. Every step of run,
 * start and returnToApp ends in settle, which pops a finished screen and pushes a screen the app
 * started. Views are found by reflecting on R.id field names and walking the decor view tree,
 * searching the top screen's showing dialog first. The constructor must run before start, because
 * the billing binding and the landscape qualifier have to be in place when the calculator is
 * built.
 */
package com.brivirel.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.brivirel.calculator.activity.ActivityCalculator;
import com.brivirel.calculator.gp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part for the app under Robolectric: binds the billing stand-in as the Play
 * service, starts the calculator, clicks views by their R.id names (name:N for the Nth), in the
 * dialog showing on top before the screen, menu items by title and a dialog's buttons by their
 * words, swipes, long-presses and rotates as the device would, and follows into the screens the app
 * starts, back out when they finish.
 */
class AppHost {
    /**
     * Pushed to the front, so peek is the screen on top; settle pops only while more than one
     * screen remains, so the calculator at the bottom stays.
     */
    private final ArrayDeque<ActivityController<? extends Activity>> mStack = new ArrayDeque<ActivityController<? extends Activity>>();

    AppHost(boolean landscape, InAppBillingServiceStandIn billing) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
        if (landscape) {
            RuntimeEnvironment.setQualifiers("land");
        }
    }

    /**
     * setup takes the calculator through its start-up lifecycle; settle then follows any screen it
     * starts right away.
     */
    Activity start() throws Exception {
        mStack.push(Robolectric.buildActivity(ActivityCalculator.class).setup());
        settle();
        return current();
    }

    /**
     * Before start the stack is empty, so peek yields null and get throws NullPointerException.
     */
    Activity current() {
        return mStack.peek().get();
    }

    /**
     * Clicks each step in turn: an R.id name, name:N for the Nth such view, a menu item title or
     * the words of the showing dialog's button; swipe:NAME swipes right to left across the view,
     * hold:NAME long-presses it; "rotate" turns the device; "wait" lets two seconds pass, or less
     * if the app starts a screen meanwhile.
     */
    Activity run(String steps) throws Exception {
        // The steps are split on whitespace after trimming; an empty string yields one empty step,
        // which the length check skips.
        for (String step : steps.trim().split("\\s+")) {
            if (step.equals("wait")) {
                // Waits at most 200 passes of 10 ms, idling the main looper on each, and stops
                // early once a screen has been started; peek leaves that intent for settle to
                // take.
                for (int i = 0; i < 200 && shadowOf(current()).peekNextStartedActivity() == null; i++) {
                    Thread.sleep(10);
                    ShadowLooper.idleMainLooper();
                }
                settle();
            } else if (step.equals("rotate")) {
                // Flips to the opposite orientation, and every screen on the stack gets the
                // configuration change, not only the top one.
                boolean land = current().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
                for (ActivityController<? extends Activity> screen : mStack) {
                    screen.configurationChange().visible();
                }
                settle();
            } else if (step.startsWith("swipe:")) {
                View v = find(step.substring(6));
                View root = v.getRootView();
                int[] at = new int[2];
                v.getLocationInWindow(at);
                float y = at[1] + v.getHeight() / 2f;
                long t = SystemClock.uptimeMillis();
                // Drags from 90 to 10 percent of the view's width at its vertical middle,
                // dispatched from the root so parents can intercept: for a 400 px view at x 0 that
                // is 360, 200 and 40, a dx of -320, which is past the slop and moves a
                // HorizontalPager to its next screen.
                root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + v.getWidth() * 0.9f, y, 0));
                root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, at[0] + v.getWidth() * 0.5f, y, 0));
                root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, at[0] + v.getWidth() * 0.1f, y, 0));
                settle();
            } else if (step.startsWith("hold:")) {
                find(step.substring(5)).performLongClick();
                settle();
            } else if (step.length() > 0) {
                click(step);
                settle();
            }
        }
        return current();
    }

    /**
     * find throws NoSuchFieldException only when the name is not an R.id field; the fallback then
     * tries a menu item and then a dialog button. A known id with no matching view throws
     * IndexOutOfBoundsException instead and takes no fallback.
     */
    private void click(String step) throws Exception {
        try {
            find(step).performClick();
        } catch (NoSuchFieldException e) {
            // The menu is built anew on each such click by calling onCreateOptionsMenu into a
            // RoboMenu, and titles are compared ignoring case.
            RoboMenu menu = new RoboMenu(current());
            current().onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getTitle().toString().equalsIgnoreCase(step)) {
                    current().onOptionsItemSelected(item);
                    return;
                }
            }
            ArrayList<View> buttons = new ArrayList<View>();
            Dialog top = dialog();
            if (top != null) {
                // Collects buttons in tree order, so the first one whose text matches, ignoring
                // case, is clicked.
                collect(top.getWindow().getDecorView(), v -> v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(step), buttons);
            }
            if (buttons.isEmpty()) {
                throw new IllegalArgumentException("no view, menu item or dialog button " + step);
            }
            buttons.get(0).performClick();
        }
    }

    /** The view named NAME or NAME:N (the Nth), in the showing dialog if it has one, else in the screen. */
    private View find(String name) throws Exception {
        String[] parts = name.split(":");
        // Only the part before the colon names the field; its static int is the view id.
        int id = R.id.class.getField(parts[0]).getInt(null);
        ArrayList<View> found = new ArrayList<View>();
        // The dialog is searched first, so its view wins over a screen view with the same id, and
        // the N in NAME:N counts only within whichever tree had matches: NAME:1 picks the second.
        Dialog top = dialog();
        if (top != null) {
            collect(top.getWindow().getDecorView(), v -> v.getId() == id, found);
        }
        if (found.isEmpty()) {
            collect(current().getWindow().getDecorView(), v -> v.getId() == id, found);
        }
        return found.get(parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
    }

    /**
     * Depth-first, adding each parent before its children, so the indices follow tree order.
     */
    private static void collect(View v, Predicate<View> match, List<View> found) {
        if (match.test(v)) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), match, found);
            }
        }
    }

    /** The last dialog shown by the screen on top that still shows, or null. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Shown dialogs are walked from the most recent one; the context is unwrapped through
        // ContextWrappers down to its Activity, and comparing it with current by identity skips
        // dialogs of screens below, while isShowing skips dismissed ones.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && owner == current()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The words the showing dialog shows, " / " between them, or null with no dialog. */
    String dialogTexts() {
        Dialog top = dialog();
        if (top == null) {
            return null;
        }
        ArrayList<View> texts = new ArrayList<View>();
        // Takes only visible, non-empty TextViews in tree order, which includes buttons, since
        // Button is a TextView: three texts A, B and C give "A / B / C".
        collect(top.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0, texts);
        StringBuilder words = new StringBuilder();
        for (View v : texts) {
            words.append(words.length() > 0 ? " / " : "").append(((TextView) v).getText());
        }
        return words.toString();
    }

    /** Runs what is queued, then moves into a screen the app started or back from one that finished. */
    void settle() throws Exception {
        // Idling first lets posted work run, so finish and startActivity calls take effect;
        // getNextStartedActivity then consumes the started intent.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(current()).getNextStartedActivity();
        if (current().isFinishing() && mStack.size() > 1) {
            mStack.pop().pause().stop().destroy();
            // Without a new screen, the one below comes back through restart and resume; if a
            // screen was also started, it is pushed above instead.
            if (next == null) {
                mStack.peek().restart().resume();
            }
        }
        // An intent without a component is consumed and ignored; the recursive settle follows a
        // chain of screens that start one another.
        if (next != null && next.getComponent() != null) {
            mStack.peek().pause().stop();
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            mStack.push(Robolectric.buildActivity(type, next).setup());
            settle();
        }
        // Idling again runs whatever the new or returning screen posted.
        ShadowLooper.idleMainLooper();
    }

    /** The user leaves the app and comes back to the screen on top. */
    Activity returnToApp() throws Exception {
        // Runs the full pause, stop, restart and resume cycle on the top screen only; settle then
        // follows a screen started or finished from onResume, such as the calculator recreating
        // after a skin change.
        mStack.peek().pause().stop().restart().resume();
        settle();
        return current();
    }

    String text(int id) {
        View v = current().findViewById(id);
        // Gives null when the screen has no view with that id, and a view that is not a TextView
        // fails the cast.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** Draws the screens from the bottom (a translucent one shows the one below), then the showing dialog. */
    void screenshot(File png) throws Exception {
        View root = current().getWindow().getDecorView();
        // The bitmap takes the size of the top screen's decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The descending iterator starts at the bottom screen, so each decor view is drawn at the
        // origin over the ones beneath it.
        for (Iterator<ActivityController<? extends Activity>> i = mStack.descendingIterator(); i.hasNext(); ) {
            i.next().get().getWindow().getDecorView().draw(canvas);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            WindowManager.LayoutParams window = dialog.getWindow().getAttributes();
            View top = dialog.getWindow().getDecorView();
            if ((window.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // With FLAG_DIM_BEHIND the screens are covered with black at the dim amount: 0.6
                // gives alpha 153.
                canvas.drawColor(Color.argb((int) (window.dimAmount * 255), 0, 0, 0));
            }
            Rect at = new Rect();
            // Places the dialog's decor view in the screen rectangle by the window's gravity:
            // centred, a 400 by 300 dialog on a 480 by 800 screen lands at 40, 250.
            Gravity.apply(window.gravity, top.getWidth(), top.getHeight(), new Rect(0, 0, root.getWidth(), root.getHeight()), at);
            canvas.translate(at.left, at.top);
            top.draw(canvas);
        }
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
