package com.brivirel.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.brivirel.calculator.activity.ActivityCalculator;
import com.brivirel.calculator.gp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part for the app under Robolectric: binds the billing stand-in as the Play
 * service, starts the calculator, clicks views by their R.id names (name:N for the Nth) and menu
 * items by title, and follows into the screens the app starts, back out when they finish.
 */
class AppHost {
    private final ArrayDeque<ActivityController<? extends Activity>> mStack = new ArrayDeque<ActivityController<? extends Activity>>();

    AppHost(boolean landscape, InAppBillingServiceStandIn billing) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
        if (landscape) {
            RuntimeEnvironment.setQualifiers("land");
        }
    }

    Activity start() throws Exception {
        mStack.push(Robolectric.buildActivity(ActivityCalculator.class).setup());
        settle();
        return current();
    }

    Activity current() {
        return mStack.peek().get();
    }

    /**
     * Clicks each step in turn: an R.id name, name:N for the Nth such view, or a menu item title;
     * "wait" lets two seconds pass, or less if the app starts a screen meanwhile.
     */
    Activity run(String steps) throws Exception {
        for (String step : steps.trim().split("\\s+")) {
            if (step.equals("wait")) {
                for (int i = 0; i < 200 && shadowOf(current()).peekNextStartedActivity() == null; i++) {
                    Thread.sleep(10);
                    ShadowLooper.idleMainLooper();
                }
                settle();
            } else if (step.length() > 0) {
                click(step);
                settle();
            }
        }
        return current();
    }

    private void click(String step) throws Exception {
        String[] parts = step.split(":");
        int id;
        try {
            id = R.id.class.getField(parts[0]).getInt(null);
        } catch (NoSuchFieldException e) {
            RoboMenu menu = new RoboMenu(current());
            current().onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getTitle().toString().equalsIgnoreCase(step)) {
                    current().onOptionsItemSelected(item);
                    return;
                }
            }
            throw new IllegalArgumentException("no view or menu item " + step);
        }
        ArrayList<View> found = new ArrayList<View>();
        collect(current().getWindow().getDecorView(), id, found);
        found.get(parts.length > 1 ? Integer.parseInt(parts[1]) : 0).performClick();
    }

    private static void collect(View v, int id, ArrayList<View> found) {
        if (v.getId() == id) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, found);
            }
        }
    }

    /** Runs what is queued, then moves into a screen the app started or back from one that finished. */
    void settle() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(current()).getNextStartedActivity();
        if (current().isFinishing() && mStack.size() > 1) {
            mStack.pop().pause().stop().destroy();
            if (next == null) {
                mStack.peek().restart().resume();
            }
        }
        if (next != null && next.getComponent() != null) {
            mStack.peek().pause().stop();
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            mStack.push(Robolectric.buildActivity(type, next).setup());
            settle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The user leaves the app and comes back to the screen on top. */
    Activity returnToApp() throws Exception {
        mStack.peek().pause().stop().restart().resume();
        settle();
        return current();
    }

    String text(int id) {
        View v = current().findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    void screenshot(File png) throws Exception {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
