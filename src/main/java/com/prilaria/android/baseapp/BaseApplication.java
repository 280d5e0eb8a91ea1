/*
 * Application subclass that keeps one process-wide instance, the settings and database objects,
 * and the activity of the current tab. onCreate stores the instance, creates the database and
 * sends an app-launch analytics event. initialize has to run before the settings are used, because
 * getSbdSettings returns null until then. initialize then finds the About module, starts optional
 * Flurry and comScore sessions, retries any pending newsletter signup and sets the interstitial
 * counter. Signup results come back through setResponse, which either records success or schedules
 * another check after a minute.
 */
package com.prilaria.android.baseapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.comscore.analytics.Census;
import com.prilaria.android.baseapp.helpers.AdMobAnalyticsTask;
import com.prilaria.android.baseapp.helpers.NewsletterSignupTask;
import com.prilaria.android.baseapp.helpers.SbdDatabase;
import com.prilaria.android.baseapp.helpers.SbdSettings;
import com.prilaria.android.baseapp.templates.ActivityTrackerHelper;
import com.flurry.android.FlurryAgent;
import com.omniture.AppMeasurement;

import java.util.List;

/**
 * Central singleton to keep track of SBD Settings, Database, and the current activity.
 */
public class BaseApplication extends Application implements NewsletterSignupTask.Listener {

    public static final String LOGTAG = BaseApplication.class.getSimpleName();

    public static final boolean LOGGING = true;
    /**
     * Static tab tracking: the pref set name and activity of the current tab, plus an optional
     * sub-activity that is finished along with it when the tab changes.
     */
    protected static String currentTabPname;
    protected static Activity currentTabActivity;
    protected static Activity currentTabSubActivity;

    public static boolean topicsSelected = true;

    /**
     * Scroll offset shared by horizontal scroll views; initialize resets it to 0.
     */
    private int horizontalScrollX;

    /**
     * Name of the module pref set whose "Type" is "About", found by the scan in initialize or set
     * directly.
     */
    private String aboutModulePName;

    // AdMob analytics
    public static final String ADMOB_ANALYTICS_ID="YOUR_ADMOB_ANALYTICS_ID";
    public static final String ADMOB_ANALYTICS_APP_LAUNCH="applaunch";

    // Omniture analytics server
    public static final String OMNITURE_SERVER="metrics.example";

    /**
     * Stays null until initOmniture creates it, so logPage records nothing before that call.
     */
    private AppMeasurement appMeasInstance;

    @Override
    public void onCreate() {

        super.onCreate();
        // The guard makes the setup run once per process, so the database and the launch event are
        // created a single time.
        if (instance == null) {
            instance = this;
            sbdDatabase = new SbdDatabase(this);
            //add app launch for admob app tracker
            AdMobAnalyticsTask admobTask = new AdMobAnalyticsTask(null, this);
            admobTask.execute(ADMOB_ANALYTICS_APP_LAUNCH);
        }
    }

    /**
     * Initializes the settings, the analytics and the pending newsletter signup.
     */
    public void initialize() {
        // initialize may be called more than once; the settings are built only on the first call,
        // while the steps below run every time.
        if (sbdSettings == null) {
            initializeSettings();
        }

        // Reset the horizontal scroll
        this.horizontalScrollX = 0;

        // Find the About module by scanning the module pref sets.
        List<String> allModulePrefSets = getSbdSettings().getModulePrefSetNames();
        // If several pref sets have type "About", the last one in list order wins; if none does,
        // aboutModulePName keeps its earlier value.
        for (String pname : allModulePrefSets) {
            SharedPreferences sp = getSharedPreferences(pname, MODE_PRIVATE);

            if (sp.getString("Type", "").equalsIgnoreCase("About"))
                aboutModulePName = pname;
        }

        //Initialize flurry if flurry is enabled
        SharedPreferences sp = getSharedPreferences("Application", MODE_PRIVATE);
        if(sp.getBoolean("use_flurry", false))
        {
            FlurryAgent.setCaptureUncaughtExceptions(true);
            FlurryAgent.onStartSession(this, sp.getString("flurry_api_key", ""));
        }

        //Initialize comscore analytics if enabled
        if(sp.getBoolean("use_comscore", false))
        {
            Census.getInstance().notifyStart(this, sp.getString("comscore_id", ""), sp.getString("comscore_secret", ""));
        }

        // Runs after the settings exist, because it reads the application pref set through
        // getSbdSettings.
        checkNeedsNewsLetterPost();

        // The count is stored as a string, so a missing value becomes "0" and then 0, and a
        // non-numeric value throws NumberFormatException.
        int resetOnActivityCount = Integer.parseInt(sp.getString("admarvel_interstitial_on_activity", "0"));

        ActivityTrackerHelper.setResetOnActivityCount(resetOnActivityCount);

    }

    /**
     * Creates and initializes the SBD settings.
     */
    private void initializeSettings() {

        // The assert is only checked when assertions are enabled; initialize already calls this
        // only while sbdSettings is null.
        assert sbdSettings == null;
        sbdSettings = new SbdSettings(this);
        sbdSettings.initialize();
    }

    private SbdDatabase sbdDatabase;
    private SbdSettings sbdSettings;
    private static BaseApplication instance = null;

    public SbdDatabase getSbdDatabase() {
        return sbdDatabase;
    }

    public SbdSettings getSbdSettings() {
        assert sbdSettings != null;
        return sbdSettings;
    }

    /**
     * When a different tab takes over, the previous tab activity and its sub-activity are
     * finished. For example, if "A" is current and "B" arrives, A's activities are closed and B
     * becomes current. If the same name arrives again, nothing is finished and only the stored
     * activity changes.
     */
    public static void setCurrentActivity(Activity activity, String pName) {
        if (BaseApplication.currentTabPname != null && BaseApplication.currentTabActivity != null) {
            if (BaseApplication.currentTabPname.compareTo(pName) != 0) {

                BaseApplication.currentTabActivity.finish();

                if( BaseApplication.currentTabSubActivity != null) {
                    BaseApplication.currentTabSubActivity.finish();
                }
            }
        }
        BaseApplication.currentTabPname = pName;
        BaseApplication.currentTabActivity = activity;
    }

    public static void setCurrentSubActivity(Activity activity) {

        BaseApplication.currentTabSubActivity = activity;
    }

    @Override
    public void onTerminate() {
        sbdSettings = null;
        super.onTerminate();
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Return the horizontal scroll of any horizontalscrollviews
     */
    public int getHorizontalScrollX() {
        return horizontalScrollX;
    }

    public void setHorizontalScrollX(int horizontalScrollX) {
        this.horizontalScrollX = horizontalScrollX;
    }

    /**
     * Initialize the Omniture instance.
     */
    public void initOmniture() {
        try {
            // If the constructor throws, appMeasInstance keeps its earlier value; the error is
            // only logged.
            this.appMeasInstance= new AppMeasurement(this);

            this.appMeasInstance.account = this.getSbdSettings().getApplicationPrefSet().getString("omniture_account", "");
            Log.e(LOGTAG, this.getSbdSettings().getApplicationPrefSet().getString("omniture_account", ""));

            this.appMeasInstance.debugTracking = true;
            this.appMeasInstance.trackingServer = OMNITURE_SERVER;

        } catch (Exception e) {
            Log.e(LOGTAG, "ERROR: OMNITURE FAILED TO INITIALIZE");
        }
    }

    /**
     * Log a page view to omniture
     */
    public void logPage(String screenName, String channel) {
        // A null channel or screen name keeps the value from the previous call, so the tracked
        // page can carry over the last channel.
        if ( this.appMeasInstance != null ) {
            if ( channel != null ) { this.appMeasInstance.channel = channel; }
            if ( screenName != null ) { this.appMeasInstance.pageName = screenName; }

            this.appMeasInstance.track();
            Log.e(LOGTAG, "Omniture page log for page=" + screenName + " and channel=" + channel);
        }
    }

    public void setAboutModulePname(String aboutModulePName) {
        this.aboutModulePName = aboutModulePName;
    }

    public String getAboutModulePname() {
        return aboutModulePName;
    }

    /**
     * Get the resource id from the given string name of the resource.
     *
     * @param name    returned from SharedPreferences
     * @param context the Context to use
     * @return the int resource id
     */

    public static int getResourceFromDrawableName(String name, Context context) {
        // Only the part before the first dot is used: "about.png" becomes "about", and a name
        // without a dot is unchanged. getIdentifier returns 0 when no drawable has that name.
        String nameParts[] = name.split("\\.");
        if (nameParts.length > 0) {
            name = nameParts[0];
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    @Override
    public void setResponse(NewsletterSignupTask.Response response) {
        // A signup counts as sent only when the response is not null, has no error flag and its
        // raw text contains ">0</string>". Any other outcome schedules a new check after 60000 ms.
        if (response != null && !response.error && response.rawResponse.contains(">0</string>")) {
            // Locks on the application pref set, the same object the retry threads lock on, so a
            // success write and a retried check do not overlap.
            synchronized (BaseApplication.getInstance().getSbdSettings().getApplicationPrefSet()) {
                Log.i("TESTING", "SENT NEWSLETTER");
                //send was successful
                SharedPreferences sp = BaseApplication.getInstance().getSbdSettings().getApplicationPrefSet();

                //put false for newsletter need post
                SharedPreferences.Editor edit = sp.edit();
                // Each flag is committed separately. Clearing newsletter_needs_post stops later
                // checks from posting again.
                edit.putBoolean("newsletter_needs_post", false).commit();

                //write dummy record so that no one sees the popup again
                sp.edit().putBoolean("NEWSLETTER_SIGNUP_IGNORE", true).commit();
            }

        } else {
            try {

                // The retry thread sleeps one minute and then calls checkNeedsNewsLetterPost,
                // which can start a new task or another waiting thread. Any exception, including
                // an interrupt during the sleep, ends the retry silently.
                final Thread t = new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(60000);
                            synchronized (BaseApplication.getInstance().getSbdSettings().getApplicationPrefSet()) {
                                //this will also test the airplane mode lets try here first
                                checkNeedsNewsLetterPost();
                            }
                        } catch(Exception e) {
                            //dont do anything here
                        }
                    }
                };

                t.start();

            }catch(Exception e) {
                //dont do anything here
            }
        }
    }

    /**
     * Posts only while newsletter_needs_post is true, so after a success has been recorded, later
     * calls from initialize or retry threads do nothing.
     */
    public void checkNeedsNewsLetterPost() {
        SharedPreferences sp = getSbdSettings().getApplicationPrefSet();
        if (sp.getBoolean("newsletter_needs_post", false)) {
            //submit data for newsletter here
            Log.i("NEWSLETTER", "ATTEMPTING TO SIGNUP");

            // A non-zero airplane mode setting means no network, so the post waits; 0 (also the
            // default when the setting is missing) lets it go ahead.
            if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 0) {
                Log.i("NEWSLETTER", "AIRPLANE MODE IS NOT ON");
                // The stored submit string is sent unchanged; if it is missing, an empty string is
                // sent.
                String content = sp.getString("newsletter_submit_string", "");
                NewsletterSignupTask task = new NewsletterSignupTask(this);
                task.execute(content);
            } else {
                Log.i("NEWSLETTER", "AIRPLANE MODE IS ON. WAIT AND RETRY.");
                //airplane mode is on. try again in a minute for the post

                final Thread t = new Thread() {
                    public void run() {
                        try {
                            // The delayed check runs while holding the pref set lock and tests
                            // airplane mode again, so the wait repeats each minute while airplane
                            // mode stays on.
                            Thread.sleep(60000);
                            synchronized (BaseApplication.getInstance().getSbdSettings().getApplicationPrefSet()) {
                                //this will also test the airplane mode lets try here first
                                checkNeedsNewsLetterPost();
                            }
                        } catch(Exception e) {
                            //dont do anything here
                        }
                    }
                };

                t.start();
            }


        }
    }


}
