/*
 * Stand-in for BugSense crash reporting (not served): keeps the session and the user, and logs each
 * exception it is sent instead of reporting it.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public final class BugSenseHandler {
    private static final String TAG = "BugSense";
    private static String apiKey;
    private static int openSessions;
    private static String userIdentifier;

    private BugSenseHandler() {
    }

    public static synchronized void initAndStartSession(Context context, String apiKey) {
        BugSenseHandler.apiKey = apiKey;
        openSessions++;
        Log.d(TAG, "session started for " + context.getClass().getSimpleName() + ", open sessions: " + openSessions);
    }

    public static synchronized void closeSession(Context context) {
        openSessions = Math.max(0, openSessions - 1);
        Log.d(TAG, "session closed for " + context.getClass().getSimpleName() + ", open sessions: " + openSessions);
    }

    public static synchronized void setUserIdentifier(String userIdentifier) {
        BugSenseHandler.userIdentifier = userIdentifier;
    }

    public static synchronized void sendException(Exception exception) {
        Log.e(TAG, "exception (key " + apiKey + ", user " + userIdentifier + ")", exception);
    }
}
