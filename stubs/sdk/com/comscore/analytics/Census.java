// Stand-in for the comScore analytics SDK (an analytics service, not rebuilt): logs what it is told.
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

public class Census {

    public static final String LOGTAG = "comScore";

    private static final Census instance = new Census();

    public static Census getInstance() {
        return instance;
    }

    public void notifyStart(Context context, String customerId, String publisherSecret) {
        Log.i(LOGTAG, "session started id=" + customerId);
    }
}
