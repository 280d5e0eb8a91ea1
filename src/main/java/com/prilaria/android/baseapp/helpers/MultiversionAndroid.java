package com.prilaria.android.baseapp.helpers;

import android.app.Activity;

/**
 * One place for framework calls whose form depends on the Android version.
 */
public class MultiversionAndroid {

    private static final MultiversionAndroid instance = new MultiversionAndroid();

    public static MultiversionAndroid getInstance() {
        return instance;
    }

    public void activityOverridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        activity.overridePendingTransition(enterAnim, exitAnim);
    }
}
