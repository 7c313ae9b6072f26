/*
 * Starts the calculator through AppHost and presses the keys named in the keys property. It opens
 * in landscape when the orientation property is land. It then prints which screen is showing, the
 * display and history text, any dialog's words, and the page loaded by a WebView with id 50, and
 * saves a screenshot. All of this happens in one Robolectric test method, so a key sequence can be
 * tried from the command line.
 */
package com.brivirel.calculator;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.brivirel.calculator.gp.R;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: mvn test -Dtest=AppLauncher -Dkeys="digit1 plus digit2 equal"
 * [-Dorientation=land]. Prints the display and history line (or the help page loaded), the showing dialog's words,
 * and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // Only the exact value land gives landscape; a missing property or any other value gives
        // portrait.
        AppHost host = new AppHost("land".equals(System.getProperty("orientation")), new InAppBillingServiceStandIn());
        host.start();
        // With no keys property, an empty sequence is passed.
        host.run(System.getProperty("keys", ""));
        System.out.println("screen: " + host.current().getClass().getSimpleName());
        System.out.println("display: " + host.text(R.id.display));
        System.out.println("history: " + host.text(R.id.historyDisplay));
        // A null result means there is nothing to print, so the dialog line is skipped.
        String dialog = host.dialogTexts();
        if (dialog != null) {
            System.out.println("dialog: " + dialog);
        }
        // A missing view gives null, which fails instanceof, so a screen without such a WebView
        // prints no page line.
        if (host.current().findViewById(50) instanceof WebView) {
            System.out.println("page: " + shadowOf((WebView) host.current().findViewById(50)).getLastLoadedUrl());
        }
        host.screenshot(new File("target/screenshot.png"));
        System.out.println("screenshot: target/screenshot.png");
    }
}
