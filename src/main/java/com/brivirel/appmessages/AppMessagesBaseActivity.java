package com.brivirel.appmessages;

import android.app.Activity;

/**
 * Base of the screens this module shows itself, kept apart from the host app's own screens.
 */
public class AppMessagesBaseActivity extends Activity {
}
