/*
 * Holds the SDK's fixed endpoint, version string and session-continuation interval.
 */
package com.brivirel.appmessages;

final class AppMessagesSettings {
    final static String API_URL = "http://sdk-host.example/api";

    /**
     * 300000 ms, five minutes, shared by onResume and the session constructor.
     */
    final static long   INTERVAL_SESSION_CONTINUE   = 5 * 60 * 1000;

    final static String APP_SDK_VERSION             = "2.0";
}
