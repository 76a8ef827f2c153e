package com.nordano.smarttimesheet.main;

import android.app.Application;
import android.util.Log;

/**
 * The application class. It stands in for the analytics service, which can't be had here: screen
 * views and exceptions are only written to the log.
 */
public class AnalyticsApplication extends Application {
    private static final String TAG = "Analytics";

    public void trackScreenView(String screenName) {
        Log.i(TAG, "screen: " + screenName);
    }

    public void trackException(Exception e) {
        Log.e(TAG, "exception", e);
    }
}
