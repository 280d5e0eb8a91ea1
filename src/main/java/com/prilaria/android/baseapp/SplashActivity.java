/*
 * Runs once at launch. It shows the app version, initializes BaseApplication and then Omniture, in
 * that order, and picks the next screen from the application pref set. The newsletter signup
 * screen is shown until its ignore flag is true. After that the start module's screen opens, and
 * the splash finishes itself.
 */
package com.prilaria.android.baseapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.wtebaby.R;

/**
 * The launcher. Initializes the application and its analytics, then opens the newsletter signup
 * until it has been answered, and the start module after that.
 */
public class SplashActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // If the package info cannot be found, the exception is swallowed and the version view
        // keeps its layout text.
        try {
            ((TextView) findViewById(R.id.splash_version)).setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        BaseApplication application = BaseApplication.getInstance();
        application.initialize();
        application.initOmniture();

        SharedPreferences sp = application.getSbdSettings().getApplicationPrefSet();
        Intent intent;
        // The flag defaults to false, so on a first launch, or while it is unset, the signup
        // screen always comes first.
        if (!sp.getBoolean(SignupActivity.NEWSLETTER_SIGNUP_IGNORE, false)) {
            intent = new Intent(this, SignupActivity.class);
        } else {
            // The start module's pref-set name is built from its index; for example, a
            // start_page_index of 2 gives "module_v2_2", and a missing index gives "module_v2_0".
            String modulePname = String.format("module_v2_%d", sp.getInt("start_page_index", 0));
            intent = new Intent(this, SbdActivityHelper.getActivityClassForModule(modulePname));
            intent.putExtra("module_pname", modulePname);
        }
        startActivity(intent);
        // Finishing here removes the splash from the back stack, so Back from the next screen does
        // not return to it.
        finish();
    }
}
