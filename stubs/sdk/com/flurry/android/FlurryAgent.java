// Stand-in for the Flurry analytics SDK (an analytics service, not rebuilt): logs what it is told.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    public static final String LOGTAG = "Flurry";

    public static void setCaptureUncaughtExceptions(boolean capture) {
        Log.i(LOGTAG, "capture uncaught exceptions=" + capture);
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(LOGTAG, "session started key=" + apiKey);
    }
}
