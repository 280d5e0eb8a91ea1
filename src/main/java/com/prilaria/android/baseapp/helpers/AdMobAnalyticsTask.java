package com.prilaria.android.baseapp.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.prilaria.android.baseapp.BaseApplication;

/**
 * Stand-in for AdMob's app-event tracking. AdMob is an ad service and is not rebuilt here: the
 * task only logs each event with BaseApplication.ADMOB_ANALYTICS_ID.
 */
public class AdMobAnalyticsTask extends AsyncTask<String, Void, Void> {

    public static final String LOGTAG = AdMobAnalyticsTask.class.getSimpleName();

    public AdMobAnalyticsTask(Activity activity, Context context) {
    }

    @Override
    protected Void doInBackground(String... events) {
        for (String event : events) {
            Log.i(LOGTAG, "AdMob analytics id=" + BaseApplication.ADMOB_ANALYTICS_ID + " event=" + event);
        }
        return null;
    }
}
