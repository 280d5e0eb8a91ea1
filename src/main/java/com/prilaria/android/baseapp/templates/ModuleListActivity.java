/*
 * Runs a base list screen that loads its module's settings, shows banner or interstitial ads over
 * an optional footer image, and closes with no animation on Back. The other methods read fields
 * that only the four-argument onCreate fills, so a subclass must route its creation through it.
 * onResume decides whether ads run. It starts a repeating timer and an immediate refresh, and each
 * refresh sends a tracking request and then asks for either an interstitial or a banner. The
 * banner callbacks flip adIsVisible, which decides whether the next onResume redoes the setup or
 * only restarts the timer that onPause cancelled. onStart and onStop initialize and uninitialize
 * the ad SDK as a pair.
 */
package com.prilaria.android.baseapp.templates;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInitializeListener;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.admarvel.android.ads.AdMarvelView;
import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.helpers.MultiversionAndroid;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdSettings;
import com.prilaria.android.baseapp.helpers.SimpleHttpGetAsyncTask;
import com.prilaria.android.baseapp.helpers.SimpleHttpGetAsyncTaskRequest;
import com.prilaria.android.wtebaby.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both ad listener interfaces itself, so this one instance is passed as the listener to
 * the banner view and to every interstitial request.
 */
public abstract class ModuleListActivity extends ListActivity implements ActivityModuleHost,
                AdMarvelView.AdMarvelViewListener, AdMarvelInterstitialAds.AdMarvelInterstitialAdListener {
    public static final String LOGTAG = ModuleListActivity.class.getSimpleName();

    private SbdActivityHelper helper;
    /**
     * Comes from the launching intent's "module_pname" extra and selects which module preference
     * set the screen reads.
     */
    private String modulePrefSetName;
    private SharedPreferences modulePrefSet;
    /**
     * Preferences specific to this screen inside the module set. Its "admarvel_vars" entry
     * overrides the application-wide one.
     */
    private SharedPreferences activityPrefSet;
    private HorizontalScrollView tabButtonScroll;

    private Timer requestIntervalTimer;
    /**
     * True from onReceiveAd until onFailedToReceiveAd, and read by onResume to skip re-running the
     * ad setup while a banner is showing.
     */
    private boolean adIsVisible = false;
    /**
     * Assigned only in onResume when showAds() is true, so the ad callbacks must tolerate it being
     * null.
     */
    private ImageView footer;

    // AdMarvel Ad
    private AdMarvelInterstitialAds adMarvelInterstitialAds;
    /**
     * Recorded by onAdmarvelActivityLaunched so that onCloseInterstitialAd can finish that
     * activity.
     */
    private AdMarvelActivity adMarvelInterstitialActivity = null;
    /**
     * Created in onCreate and handed to the SDK in onStart, so onCreate has to run before onStart.
     */
    AdMarvelInitializedHandler handler;

    protected void onCreate(final Bundle savedInstanceState, final Intent intent, final int contentViewLayoutId,
                    final String activitySettingNameKey) {
        helper = new SbdActivityHelper(this);
        super.onCreate(savedInstanceState);
        MultiversionAndroid.getInstance().activityOverridePendingTransition(this, 0, 0);
        // Settings are fetched fresh on each call, so after initialize() the lookups below see
        // whatever it built.
        if (getSbdSettings() == null) {
            BaseApplication.getInstance().initialize();
        }

        modulePrefSetName = intent.getStringExtra("module_pname");
        modulePrefSet = getSbdSettings().getModulePrefSet(modulePrefSetName);
        // Looks up the screen's own set inside the module set, under the key the subclass passes
        // in.
        activityPrefSet =
                        getSbdSettings().getModulePrefSet(modulePrefSetName,
                                        activitySettingNameKey);

        int orientation = getResources().getConfiguration().orientation;
        helper.setupContentViewAndWindow(contentViewLayoutId, orientation);
        helper.setViewBackground(R.id.content);

        tabButtonScroll = (HorizontalScrollView) findViewById(R.id.tab_scroll);
        helper.setupTabButtonScroller();

        handler = new AdMarvelInitializedHandler();
    }

    /**
     * Parses a comma-separated key=value list. For example, "age=3,sex=f" gives {age=3, sex=f}. In
     * "a=1=2" only the first value is kept (a=1), and an entry such as "x" or "x=" is dropped. An
     * empty string gives an empty map.
     */
    private Map<String, String> getAdTargetParams() {
        Map<String, String> targetParams = new HashMap<String, String>();

        // Populate the activity specific key value pair
        // if it doesn't have an activity specific setting. Extract it from the global setting.
        String params = activityPrefSet.getString("admarvel_vars", null);
        // Only a missing activity value falls back to the global one. An activity value of "" wins
        // and yields no targeting parameters.
        if (params == null)
            params = getSbdSettings().getApplicationPrefSet().getString("admarvel_vars", "");
        String[] paramStrings = params.split(",");
        for (String param : paramStrings) {
            String[] pair = param.split("\\=");
            // Skip entries that are not key=value pairs
            if (pair.length < 2)
                continue;
            targetParams.put(pair[0], pair[1]);
        }

        return targetParams;
    }

    /**
     * Uses the application-wide partner and site ids, which default to "", and registers this
     * activity as the banner listener.
     */
    private void startAd() {
        final AdMarvelView adMarvelView = (AdMarvelView) findViewById(R.id.ad);
        Map<String, String> targetParams = getAdTargetParams();
        String partnerId = getSbdSettings().getApplicationPrefSet().getString("admarvel_partnerid", "");
        String siteId = getSbdSettings().getApplicationPrefSet().getString("admarvel_siteid", "");
        adMarvelView.requestNewAd(targetParams, partnerId, siteId, this);
    }

    /**
     * Every exception is caught here, so a failed refresh never ends the screen.
     */
    private void refreshAd() {
        try {
            Log.d("admarvel", "refreshing ad on moduleListActivity");
            executeDartTracking();
            // The interstitial check also advances the shared activity counter, so it has to run
            // exactly once per refresh.
            if (doShowInterstitialAd()) {
                startInterstitialAd();
            } else {
                startAd();
            }
        } catch (Exception e) {
            Log.e("admarvel", Log.getStackTraceString(e));
        }
    }

    /**
     * "admarvel_refresh" is in seconds: "30" gives 30000 ms between refreshes. A missing value or
     * "0" schedules nothing. A non-numeric value throws NumberFormatException, which the catch in
     * onResume logs. The first run fires after one interval, as onResume calls refreshAd directly.
     * Each run refreshes on the main thread, which owns the ad views.
     */
    private void scheduleTimeThread() {
        final String adRefreshTime =
                        getSbdSettings().getApplicationPrefSet().getString("admarvel_refresh", null);
        if (adRefreshTime != null) {
            final int requestInterval =
                            Integer.parseInt(adRefreshTime) * 1000;
            if (requestInterval != 0) {
                // Ad rotation enabled, request a new ad after expiration of previous ad.
                requestIntervalTimer = new Timer();
                requestIntervalTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                refreshAd();
                            }
                        });
                    }
                }, requestInterval, requestInterval);
            }
        }
    }

    public void onResume() {
        super.onResume();

        // All ad setup below runs only while no banner has been received. onReceiveAd sets the
        // flag and onFailedToReceiveAd clears it. A received banner stays, and only the refreshes
        // that onPause stopped start again.
        if (!adIsVisible) {
            if (showAds()) {
                // Banners need "admarvel_ads" set to true explicitly. The footer image below still
                // loads when the flag is off, as long as showAds() is true.
                if (getSbdSettings().getApplicationPrefSet().getBoolean("admarvel_ads", false)) {
                    try {
                        AdMarvelView adMarvelView = (AdMarvelView) findViewById(R.id.ad);
                        adMarvelView.setVisibility(View.VISIBLE);
                        adMarvelView.setEnableClickRedirect(true);
                        adMarvelView.setDisableAnimation(false);
                        adMarvelView.setListener(this);
                        scheduleTimeThread();
                        refreshAd();
                    } catch (Exception e) {
                        Log.e("admarvel", Log.getStackTraceString(e));
                    }
                }

                // Load the footer image.
                footer = (ImageView) findViewById(R.id.ad_image);

                // Layouts without an ad_image view simply get no footer.
                if (footer != null) {

                    String resourceName = getSbdSettings().getApplicationPrefSet().getString("footer", "");
                    // The "footer" setting names a drawable, which is resolved to a resource id at
                    // runtime.
                    int resId = BaseApplication.getResourceFromDrawableName(resourceName, this);

                    footer.setImageResource(resId);
                    footer.setVisibility(View.VISIBLE);
                    footer.bringToFront();
                }
            } else {
                // When the subclass turns ads off, the whole ad container is hidden, if the layout
                // has one.
                View v = findViewById(R.id.ad_box);
                if (v != null)
                    v.setVisibility(View.GONE);
            }

            // The house-ad click handler is wired whether or not ads are shown. It opens a store
            // search, and the clear-when-task-reset flag drops that store screen from this task
            // when the task is reset.
            View v = findViewById(R.id.house_ad);
            if (v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Example Publisher\""));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        startActivity(intent);
                    }
                });
            }

        } else {
            // A banner is already showing, so only the periodic refresh that onPause cancelled is
            // restarted.
            scheduleTimeThread();
        }
    }

    /**
     * Registers this app's publisher id with the SDK each time the screen becomes visible, and
     * reports completion to handler.
     */
    protected void onStart() {
        super.onStart();
        // Initialize the SDK for the Medialets ad network
        Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
        publisherIds.put(AdMarvelUtils.SDKAdNetwork.MEDIALETS, getString(R.string.app_id));
        AdMarvelView.initialize(this, publisherIds, handler);
    }

    /**
     * Undoes the onStart registration with the same id map.
     */
    protected void onStop() {
        super.onStop();
        // Uninitialize the SDK when the activity stops.
        Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
        publisherIds.put(AdMarvelUtils.SDKAdNetwork.MEDIALETS, getString(R.string.app_id));
        AdMarvelView.uninitialize(this, publisherIds);
    }

    /**
     * Timer.cancel discards the timer for good, which is why scheduleTimeThread builds a new one
     * on every resume.
     */
    protected void onPause() {
        super.onPause();
        if (requestIntervalTimer != null)
            requestIntervalTimer.cancel();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static shortcut to the helper's application accessor, usable before an instance's helper
     * exists.
     */
    public static BaseApplication getSbdApp() {
        return SbdActivityHelper.getSbdApp();
    }

    public static SbdSettings getSbdSettings() {
        return SbdActivityHelper.getSbdSettings();
    }

    @Override
    public String getModulePrefSetName() {
        return modulePrefSetName;
    }

    @Override
    public SharedPreferences getModulePrefSet() {
        return modulePrefSet;
    }

    @Override
    public SharedPreferences getActivityPrefSet() {
        return activityPrefSet;
    }

    @Override
    public HorizontalScrollView getTabButtonScrollView() {
        return tabButtonScroll;
    }

    public SbdActivityHelper getHelper() {
        return helper;
    }

    /**
     * Decides in onResume whether the banner, footer and ad box are used at all.
     */
    public abstract boolean showAds();

    /**
     * Returns true when the screen consumed Back itself. Returning false lets onKeyDown finish the
     * activity.
     */
    public abstract boolean handleBackButton();

    @Override
    public void onClickAd(AdMarvelView adMarvelView, String clickUrl) {
    }

    /**
     * Clearing the flag makes the next onResume redo the full ad setup, and the footer image takes
     * the banner's place.
     */
    @Override
    public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
        // showing the footer image if no ads are loaded
        adIsVisible = false;

        if (footer != null) {
            footer.setVisibility(View.VISIBLE);
            footer.bringToFront();
        }
        Log.e("admarvel", "onFailedToReceiveAd; errorCode: " + errorCode + " errorReason: " + errorReason.toString());
    }

    /**
     * Hides the footer under the banner and keeps the house ad above it.
     */
    @Override
    public void onReceiveAd(AdMarvelView adMarvelView) {
        adIsVisible = true;
        if (footer != null)
            footer.setVisibility(View.GONE);
        View v = findViewById(R.id.house_ad);
        if (v != null)
            v.bringToFront();
        Log.d("admarvel", "onReceiveAd");
    }

    @Override
    public void onRequestAd(AdMarvelView adMarvelView) {
        Log.d("admarvel", "onRequestAd");
    }

    @Override
    public void onExpand() {
        Log.d("admarvel", "onExpand");
    }

    @Override
    public void onClose() {
        Log.d("admarvel", "onClose");
    }

    /**
     * Back is always consumed here. The screen handles it first, and otherwise it finishes the
     * activity with no exit animation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!handleBackButton())
                finishWithoutTransition();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * The transition override must follow finish() to suppress the closing animation.
     */
    public void finishWithoutTransition() {
        finish();
        MultiversionAndroid.getInstance().activityOverridePendingTransition(this, 0, 0);
    }

    /**
     * When tracking is enabled, formats the URL with the zone as its first argument and the
     * current time in milliseconds as its second. For example, ".../%s;ord=%s" becomes the zone
     * followed by the timestamp. The GET is sent in the background, and any exception is dropped
     * so the ad refresh that follows still runs.
     */
    protected void executeDartTracking() {
        try {
            SharedPreferences pref = getSbdSettings().getApplicationPrefSet();
            if (pref != null && pref.getBoolean("dart_tracking_enabled", false)) {
                String url = pref.getString("dart_tracking_url", "");
                String params = pref.getString("dart_tracking_zone", "");
                if (url != null && params != null) {
                    SimpleHttpGetAsyncTask task =
                                    new SimpleHttpGetAsyncTask();

                    task.execute(new SimpleHttpGetAsyncTaskRequest()
                                    .setUrl(String.format(url, params, String.valueOf(new Date().getTime())))
                                    .setContext(this));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when interstitials are enabled, the reset threshold is positive, and the
     * shared count, after being incremented, has reached that threshold. The count is then reset,
     * so only some refreshes show an interstitial and the rest fall back to a banner.
     */
    private boolean doShowInterstitialAd() {
        boolean result = false;
        if (getSbdSettings().getApplicationPrefSet().getBoolean("admarvel_interstitial_enabled", false)
                        && ActivityTrackerHelper.getResetOnActivityCount() > 0) {
            ActivityTrackerHelper.incrementCount();
            if (ActivityTrackerHelper.getActivityCount() >= ActivityTrackerHelper.getResetOnActivityCount()) {
                ActivityTrackerHelper.resetCount();
                result = true;
            }
        }
        return result;
    }

    /**
     * Uses its own partner and site ids, separate from the banner ones, and builds a new
     * interstitial object on each call. The listener and click redirect are set on the class, not
     * on the instance.
     */
    private void startInterstitialAd() {
        Map<String, String> targetParams = getAdTargetParams();
        String partnerId = getSbdSettings().getApplicationPrefSet().getString("admarvel_interstitial_partnerid", "");
        String siteId = getSbdSettings().getApplicationPrefSet().getString("admarvel_interstitial_siteid", "");
        adMarvelInterstitialAds =
                        new AdMarvelInterstitialAds(this, 0, 0x726D6D, 0xFF00, 0);
        AdMarvelInterstitialAds.setListener(this);
        AdMarvelInterstitialAds.setEnableClickRedirect(true);

        adMarvelInterstitialAds.requestNewInterstitialAd(this, targetParams, partnerId, siteId, this);
    }

    /**
     * Shows the interstitial through the most recently built object. A display failure is ignored,
     * so the screen carries on without it.
     */
    @Override
    public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherid, AdMarvelAd adMarvelAd) {
        if (adMarvelInterstitialAds != null) {
            try {
                adMarvelInterstitialAds.displayInterstitial(this, sdkAdNetwork, publisherid, adMarvelAd);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onRequestInterstitialAd() {
    }

    @Override
    public void onAdmarvelActivityLaunched(AdMarvelActivity interstitialActivity) {
        adMarvelInterstitialActivity = interstitialActivity;
    }

    @Override
    public void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity videoActivity) {
    }

    @Override
    public void onClickInterstitialAd(String clickUrl) {
    }

    /**
     * Finishes the recorded ad activity and clears the reference, so a repeated close does
     * nothing.
     */
    @Override
    public void onCloseInterstitialAd() {
        if (adMarvelInterstitialActivity != null) {
            try {
                adMarvelInterstitialActivity.finish();
            } catch (Exception e) {
            }
            adMarvelInterstitialActivity = null;
        }
    }

    @Override
    public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId, int errorCode,
                    AdMarvelUtils.ErrorReason errorReason) {
    }

    /**
     * Receives the SDK's initialization callback, which is ignored. Ads are requested
     * independently in onResume.
     */
    private class AdMarvelInitializedHandler implements AdMarvelInitializeListener {
        public void onInitialized(AdMarvelUtils.SDKAdNetwork adnetwork) {
        }
    }
}
