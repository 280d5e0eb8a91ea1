/*
 * Base screen that loads its module and activity preference sets, sets up the content view, and
 * runs banner and interstitial ads from the application preferences. Subclasses call one of the
 * custom onCreate overloads and, through showAds and handleBackButton, decide whether ads show and
 * whether they handle back themselves. onStart and onStop initialize and uninitialize the ad SDK,
 * while onResume either sets up the banner, footer image and house ad link or, when an ad is
 * already visible, only restarts the refresh timer that onPause cancels. Each refresh fires a
 * tracking request and then, counted through ActivityTrackerHelper, requests an interstitial or a
 * banner. The banner callbacks flip adIsVisible and swap the banner with the footer image.
 */
package com.prilaria.android.baseapp.templates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInitializeListener;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelInterstitialAds.AdMarvelInterstitialAdListener;
import com.admarvel.android.ads.AdMarvelUtils.ErrorReason;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdMarvelView.AdMarvelViewListener;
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

public abstract class ModuleActivity extends Activity implements ActivityModuleHost, AdMarvelViewListener, AdMarvelInterstitialAdListener  {
	public static final String LOGTAG = ModuleActivity.class.getSimpleName();
	
	/**
	 * Must be set, from the intent extra or setModulePrefSetName, before the common onCreate reads
	 * the preference sets with it.
	 */
	private String modulePrefSetName;
	private SharedPreferences modulePrefSet;
	private SharedPreferences activityPrefSet;
	private HorizontalScrollView tabButtonScroll;
	private SbdActivityHelper helper;
	/**
	 * Holds the activity the ad SDK launched for an interstitial, so onCloseInterstitialAd can
	 * finish it.
	 */
	private AdMarvelActivity adMarvelInterstitialActivity = null;
	private AdMarvelInterstitialAds adMarvelInterstitialAds;
	/**
	 * Set by the banner callbacks; onResume reads it to skip full ad setup when a banner is
	 * already shown.
	 */
	private boolean adIsVisible = false;
	private ImageView footer;
	/**
	 * Made by scheduleTimeThread and cancelled in onPause; a cancelled Timer cannot schedule
	 * again, so each resume builds a new one.
	 */
	private Timer requestIntervalTimer;
	
	/**
	 * Created at the end of onCreate and passed to the SDK initialize call in onStart, which the
	 * lifecycle runs after onCreate.
	 */
	AdMarvelInitializedHandler handler;
	

	public void setModulePrefSetName(String modulePrefSetName) {
		this.modulePrefSetName = modulePrefSetName;
	}
	
	/**
	 * Takes the module set name from the "module_pname" extra, then runs the common setup; a
	 * missing extra leaves the name null.
	 */
	protected void onCreate(Bundle savedInstanceState, Intent intent, int contentViewLayoutId, String activitySettingNameKey) {
		modulePrefSetName = intent.getStringExtra("module_pname");
		
		onCreate(savedInstanceState, contentViewLayoutId, activitySettingNameKey);
	}
	
	protected void onCreate(Bundle savedInstanceState, int contentViewLayoutId, String activitySettingNameKey) {
		helper = new SbdActivityHelper(this);
		
		super.onCreate(savedInstanceState);
		
		MultiversionAndroid.getInstance().activityOverridePendingTransition(this, 0, 0);
		
		// When the app's settings are not loaded yet, the application is initialized here, before
		// the preference lookups below read from them.
		if (getSbdSettings() == null)
		{
			BaseApplication.getInstance().initialize();
		}
		
		// Get preference sets from settings
		
		modulePrefSet = getSbdSettings().getModulePrefSet(modulePrefSetName);
		
		// The second lookup adds the subclass's setting-name key to the module name to get this
		// screen's own set.
		activityPrefSet = getSbdSettings().getModulePrefSet(modulePrefSetName, activitySettingNameKey);
		
		int orientation = getResources().getConfiguration().orientation;
		
		helper.setupContentViewAndWindow(contentViewLayoutId, orientation);
		
		helper.setViewBackground(R.id.content);
		
		tabButtonScroll = (HorizontalScrollView) findViewById(R.id.tab_scroll);
		
		// Tab scroller setup runs only for layouts that contain a tab_scroll view.
		if (tabButtonScroll != null) {
			helper.setupTabButtonScroller();
		}
		
		handler = new AdMarvelInitializedHandler();
	}
	
	/**
	 * Builds SDK targeting pairs from a comma-separated "key=value" list, taken from the activity
	 * set or, when the key is absent there, from the application set. For "age=3,gender" the
	 * result is {age=3}; "a=b=c" yields a=b, since only the first two pieces of the split are
	 * kept; an empty setting gives an empty map.
	 */
	private Map<String, String> getAdTargetParams(){
		Map<String, String> targetParams = new HashMap<String, String>();
		
		String params = activityPrefSet.getString("admarvel_vars", null);
		
		if (params == null){
			params = getSbdSettings().getApplicationPrefSet().getString("admarvel_vars", "");
		}
		
		String[] paramStrings = params.split(",");
		
		for (String s : paramStrings) {			
			String[] pair = s.split("\\=");
			// skip entries that are not key=value pairs
			if (pair.length < 2)
				continue;
			targetParams.put(pair[0], pair[1]);			
		}
		
		return targetParams;
	}
	
	/**
	 * Requests a banner into the R.id.ad view with the application's partner and site ids, both
	 * defaulting to empty; the result comes back through onReceiveAd or onFailedToReceiveAd.
	 */
	private void startAd(){
		AdMarvelView adMarvelView = (AdMarvelView) findViewById(R.id.ad);
		
		Map<String, String> targetParams = getAdTargetParams();
		
		String partnerId = getSbdSettings().getApplicationPrefSet().getString("admarvel_partnerid", "");
		String siteId = getSbdSettings().getApplicationPrefSet().getString("admarvel_siteid", "");
			
		adMarvelView.requestNewAd(targetParams, partnerId, siteId, this);
	}
	
	/**
	 * Each refresh fires the tracking call, then requests either an interstitial or a banner.
	 * Exceptions are logged here, so a failed refresh never ends the screen.
	 */
	private void refreshAd(){
		try {			
			executeDartTracking();		
			
			if (doShowInterstitialAd()){
				startInterstitialAd();
			} else {
				startAd();
			}
		}
		catch (Exception ex){
			Log.w("admarvel", Log.getStackTraceString(ex));
		}
	}	
	
	/**
	 * "admarvel_refresh" is in seconds, e.g. "30" repeats every 30000 ms. A missing value or "0"
	 * schedules nothing. The first run fires after one interval, as onResume calls refreshAd
	 * directly. Each run refreshes on the main thread, which owns the ad views.
	 */
	private void scheduleTimeThread() {
		
		String adRefreshTime = getSbdSettings().getApplicationPrefSet().getString("admarvel_refresh", null);		
		
		if (adRefreshTime != null)
	    {
	        	    
		    // A non-numeric setting throws NumberFormatException from here.
		    int requestInterval = Integer.parseInt(adRefreshTime) * 1000;
		    
		    if(requestInterval != 0)
		    {
		    	requestIntervalTimer = new Timer();
		    	requestIntervalTimer.schedule( 
			      new TimerTask() {
			        @Override
			        public void run() {
			        	runOnUiThread(new Runnable() {
			        		public void run() {
			        			refreshAd();
			        		}
			        	});
			        }
			      }, requestInterval,
			      requestInterval);
		    }
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
		
		//show/hide ads if enabled via the preference file
		
		// if an ad is already visible, don't initialize any ads; only restart the refreshes that
		// onPause stopped
		if (!adIsVisible){
			if (showAds()){
				// Banner requests need both the subclass's showAds and the "admarvel_ads"
				// application flag; the footer image below needs only showAds.
				if (getSbdSettings().getApplicationPrefSet().getBoolean("admarvel_ads", false)) {
					try {
						AdMarvelView adMarvelView = (AdMarvelView) findViewById(R.id.ad);
						adMarvelView.setVisibility(View.VISIBLE);
						adMarvelView.setEnableClickRedirect(true);
						adMarvelView.setDisableAnimation(false);
						adMarvelView.setListener(this);												
			    		
			    		// Any exception in this block, such as a missing R.id.ad view, is logged
			    		// and skips the rest of the banner setup, but the footer and house ad
			    		// setup below still run.
			    		scheduleTimeThread();	
			    		
			    		refreshAd();
					}
					catch (Exception ex){
						Log.e("admarvel", Log.getStackTraceString(ex));
					}
				}
				
				footer = (ImageView) findViewById(R.id.ad_image);
				
				if (footer != null){
					String resourceName = getSbdSettings().getApplicationPrefSet().getString("footer", "");
					
					// Looks up the drawable named by the "footer" setting; the footer stays shown
					// until a banner arrives and onReceiveAd hides it.
					int resId = BaseApplication.getResourceFromDrawableName(resourceName,this);
					
					footer.setImageResource(resId);
					footer.setVisibility(View.VISIBLE);
					footer.bringToFront();
				}							
			} else {		
				// A screen without ads hides its whole ad area, when the layout has one.
				View v = findViewById(R.id.ad_box);
				if (v != null)
					v.setVisibility(View.GONE);
			}
		

			//start an intent to Market app to view other apps				
			
			View v = findViewById(R.id.house_ad);
			// Tapping the house ad opens an app store search; the clear-when-task-reset flag makes
			// the store screen drop out of this app's task when the task is reset, as on relaunch
			// from the home screen.
			if (v != null)
			{
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						Intent goToMarket = new Intent(Intent.ACTION_VIEW)
				    	.setData(Uri.parse("market://search?q=pub:\"Example Publisher\""));
				    	    goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				    	    ModuleActivity.this.startActivity(goToMarket);
					}
				});
			}
		} else {
			// No immediate refresh happens on this path, so the next new banner comes one full
			// interval after resuming.
			scheduleTimeThread();
		}
	}	
	
	@Override
    protected void onStart() {
        // Initializes the ad SDK each time the screen starts, using the app_id string as the
        // publisher id for one mediated network; onStop uninitializes it with the same map.
        super.onStart(); 
        
        // call initialize 
        Map<SDKAdNetwork, String> publisherIds = new HashMap<SDKAdNetwork, String>();
		publisherIds.put(SDKAdNetwork.MEDIALETS, getString(R.string.app_id));
		AdMarvelView.initialize(this, publisherIds, handler);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	 // call uninitialize
    	Map<SDKAdNetwork, String> publisherIds = new HashMap<SDKAdNetwork, String>();
		publisherIds.put(SDKAdNetwork.MEDIALETS, getString(R.string.app_id));
		AdMarvelView.uninitialize(this, publisherIds);
    }

	@Override
	protected void onPause() {
		super.onPause();
		
		// The null check covers screens where no timer was made; after cancel the field still
		// holds the dead timer until the next scheduleTimeThread replaces it.
		if (requestIntervalTimer != null) {
    		requestIntervalTimer.cancel();
    	}
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
    public void onBackPressed() {
        // Back falls through to the system default only when the subclass reports it did not
        // handle it.
        if (!handleBackButton()) {
            super.onBackPressed();
        }
    }
	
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
	
	public SbdActivityHelper getHelper () {
		return helper;
	}
	
	/**
	 * Finishes the given activity half a second later; the Handler is bound to the calling
	 * thread's looper, so this must be called from a thread that has one, such as the main thread.
	 */
	public static void delayedFinish(final Activity activity){
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				activity.finish();
			}
		}, 500);
	}
	
	/**
	 * showAds decides on each resume whether any ads show; handleBackButton returns true when the
	 * screen has consumed the back press.
	 */
	public abstract boolean showAds();	
	public abstract boolean handleBackButton();

	@Override
	public void onClickAd(AdMarvelView adMarvelView, String clickUrl) {
		if (clickUrl != null) {
            Log.e("admarvel", "ClickUrl: " + clickUrl);
        }
		
	}

	@Override
	public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, ErrorReason errorReason) {
		
		// Clearing the flag makes the next onResume run full ad setup again, and the footer image
		// comes back in place of the missing banner.
		adIsVisible = false;
		
		if (footer != null) {
			footer.setVisibility(View.VISIBLE);
			footer.bringToFront();
		}
		
		Log.e("admarvel", "onFailedToReceiveAd; errorCode: " + errorCode + " errorReason: " + errorReason.toString());
	}

	@Override
	public void onReceiveAd(AdMarvelView adMarvelView) {
		// Marking the banner visible makes later resumes only restart the refresh timer.
		adIsVisible = true;
		
		if (footer != null)
			footer.setVisibility(View.GONE);
		
		// The house ad is kept in front of the newly shown banner.
		View v = findViewById(R.id.house_ad);
		
		
		if (v != null)
			v.bringToFront();
		
		Log.e("admarvel", "onReceiveAd");
		
	}

	@Override
	public void onRequestAd(AdMarvelView adMarvelView) {
		Log.e("admarvel", "onRequestAd");
	}

	@Override
	public void onExpand() {
		Log.e("admarvel", "onExpand");
		
	}

	@Override
	public void onClose() {
		Log.e("admarvel", "onClose");		
	}
	
	/**
	 * Shows the back button only when a listener is given; a null listener leaves the button as
	 * the layout defines it.
	 */
	public void setBackButton(int backgroundResource, OnClickListener listener){
		ImageView v = (ImageView)findViewById(R.id.navigation_back_button);

		if (v != null)
		{
			if (listener != null){
				v.setVisibility(View.VISIBLE);
				v.setImageResource(backgroundResource);
				v.setOnClickListener(listener);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		boolean eventConsumed = false;
		
		// Back is consumed here without calling super. The screen handles it first, and otherwise
		// this path finishes the activity directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!handleBackButton())
				finishWithoutTransition();
			eventConsumed = true;
		} else {
			eventConsumed = super.onKeyDown(keyCode, event);
		}
		
		return eventConsumed;
	}
	
	/**
	 * The transition override comes after finish, so the closing animation is suppressed.
	 */
	public void finishWithoutTransition(){			
		finish();
		MultiversionAndroid.getInstance().activityOverridePendingTransition(this, 0, 0);
	}
	
	//Convenience method
	public static boolean isOnline(Context context) {
        // A network that is still connecting counts as online; no connectivity service or no
        // active network gives false.
        boolean isOnline = false;
    	
    	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
            	isOnline = activeNetworkInfo.isConnectedOrConnecting();
            }
        }
        
        return isOnline;
    }
	
	//uses this activity as the Context
	public boolean isOnline() {		
		return isOnline(this);
	}

	@Override
	public void onRequestInterstitialAd() {
		
	}

	/**
	 * Displays the interstitial as soon as it arrives through the ads object startInterstitialAd
	 * made; display errors are ignored.
	 */
	@Override
	public void onReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork, String publisherid, AdMarvelAd adMarvelAd) {
		if (adMarvelInterstitialAds != null)
		{
			try {
				adMarvelInterstitialAds.displayInterstitial(this, sdkAdNetwork, publisherid, adMarvelAd);
			} catch (Exception ex){
				
			}
		}		
	}
	
	
	@Override
	public void onClickInterstitialAd(String clickUrl) {
		
		
	}

	@Override
	public void onFailedToReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork, String publisherId, int errorCode,
			ErrorReason errorReason) {
		
		
	}

	@Override
	public void onAdmarvelActivityLaunched(AdMarvelActivity interstitialActivity) {
		// Kept until onCloseInterstitialAd finishes it.
		adMarvelInterstitialActivity = interstitialActivity;
	}

	@Override
	public void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity videoActivity) {
		
		
	}

	@Override
	public void onCloseInterstitialAd() {
		
		// Finishes the ad's activity and drops the reference, so a second close does nothing.
		if (adMarvelInterstitialActivity != null) {
			try {
				adMarvelInterstitialActivity.finish();
			} catch (Exception e){
				
			}
			
			adMarvelInterstitialActivity = null;
		}
	}

	/**
	 * Passed to the SDK initialize call in onStart; it ignores each network's status callback.
	 */
	private class AdMarvelInitializedHandler implements AdMarvelInitializeListener {

		// status of each ad network is returned in a callback
		@Override
		public void onInitialized(SDKAdNetwork adnetwork) {
		}

	}

	//tracking code

		protected void executeDartTracking(){
			// When "dart_tracking_enabled" is set, sends a background GET to the
			// "dart_tracking_url" format string filled with the zone setting first and the current
			// time in milliseconds second, so "x?z=%s&t=%s" with zone "z1" becomes "x?z=z1&t="
			// plus the millisecond count. Any failure, including a bad format string, is ignored.
			try {
				SharedPreferences pref = getSbdSettings().getApplicationPrefSet();
				
				if (pref != null) {
					boolean doTrack = pref.getBoolean("dart_tracking_enabled", false);
					if (doTrack){		
						String url = pref.getString("dart_tracking_url", "");
						String params = pref.getString("dart_tracking_zone", "");
						
						if (url != null && params != null)
						{
							SimpleHttpGetAsyncTask task = new SimpleHttpGetAsyncTask();
							task.execute(new SimpleHttpGetAsyncTaskRequest().setUrl(String.format(url, params, String.valueOf(new Date().getTime()))).setContext(this));
						}
					}
				}
			} catch (Exception e){}
		}
		
		//interstitial ad
		
		private boolean doShowInterstitialAd(){
			// Counts refreshes in ActivityTrackerHelper and picks an interstitial every Nth
			// refresh, N being the tracker's threshold; with the flag off or a threshold of 0 only
			// banners are requested. With N=3 and a cleared count, the refreshes see counts 1, 2
			// and 3, and the third clears the count and shows the interstitial.
			boolean showInterstitial = false;
			
			
			if (getSbdSettings().getApplicationPrefSet().getBoolean("admarvel_interstitial_enabled", false)){
				
				if (ActivityTrackerHelper.getResetOnActivityCount() > 0) {
	    			ActivityTrackerHelper.incrementCount();
	    			
	    			if (ActivityTrackerHelper.getActivityCount() >= ActivityTrackerHelper.getResetOnActivityCount()){
	    				ActivityTrackerHelper.resetCount();
	    				showInterstitial = true;
	    			}
	    		}
				
			}
			
			return showInterstitial;
		}
		
		private void startInterstitialAd(){
			Map<String, String> targetParams = getAdTargetParams();
			
			String partnerId = getSbdSettings().getApplicationPrefSet().getString("admarvel_interstitial_partnerid", "");
			String siteId = getSbdSettings().getApplicationPrefSet().getString("admarvel_interstitial_siteid", "");				
			
	    	adMarvelInterstitialAds = new AdMarvelInterstitialAds(this, 0, 7499117, 0x00ff00, 0);
	    	adMarvelInterstitialAds.setListener(this);
	    	adMarvelInterstitialAds.setEnableClickRedirect(true);	    
	    	// Uses the interstitial partner and site ids but the same targeting as banners; each
	    	// call replaces the previous ads object, and onReceiveInterstitialAd displays through
	    	// the newest one.
	    	adMarvelInterstitialAds.requestNewInterstitialAd(this, targetParams, partnerId, siteId, this);
		}
}
