// Stand-in for the Umeng analytics SDK (com.umeng.analytics), which is not available to this build.
// Nothing is sent anywhere: events are kept in memory and logged.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    /** Every event id sent with onEvent, oldest first. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public static void onEvent(Context context, String eventId) {
        events.add(eventId);
        Log.i(TAG, "onEvent: " + eventId);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume: " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause: " + context.getClass().getSimpleName());
    }
}
