// Stand-in for the Omniture (SiteCatalyst) measurement SDK (an analytics service, not rebuilt):
// track() logs the page view it would send.
package com.omniture;

import android.content.Context;
import android.util.Log;

public class AppMeasurement {

    public static final String LOGTAG = "Omniture";

    public String account;
    public boolean debugTracking;
    public String trackingServer;
    public String channel;
    public String pageName;

    public AppMeasurement(Context context) {
    }

    public void track() {
        Log.i(LOGTAG, "track account=" + account + " server=" + trackingServer + " pageName=" + pageName + " channel=" + channel);
    }
}
