/*
 * Robolectric tests that read the ad and analytics libraries' log lines through ShadowLog. They
 * check the banner requests and their targeting, the refresh timing around pause and resume, the
 * switch to an interstitial and its counter, and the analytics calls made at launch. The logs and
 * count helpers turn each tag's log into the list of its messages and the number of messages that
 * start with a given prefix.
 */
package com.prilaria.android.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.admarvel.android.ads.AdMarvelView;
import com.prilaria.android.baseapp.templates.ActivityTrackerHelper;
import com.prilaria.android.wtebaby.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsAndAnalyticsTest extends AppTestCase {

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static long count(String tag, String start) {
        return logs(tag).stream().filter(message -> message.startsWith(start)).count();
    }

    /**
     * Writes into the settings' application-wide preferences, which screens opened afterwards
     * read.
     */
    private static void setApplicationPref(String key, String value) {
        BaseApplication.getInstance().getSbdSettings().getApplicationPrefSet().edit().putString(key, value).commit();
    }

    @Test
    public void aModuleScreenAsksForABannerAndShowsTheFooterWhenNoAdComes() throws Exception {
        Activity tips = openStartModule();
        // The targeting here comes from the app settings, since the start module sets no targeting
        // of its own.
        assertTrue(logs("AdMarvel").contains("banner request partner=partner-baby site=site-baby-banner targeting={section=baby, age=0-12m}"));
        ImageView footer = tips.findViewById(R.id.ad_image);
        // No ad arrives under test, so the footer image stays visible in the ad's place.
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(BaseApplication.getResourceFromDrawableName("footer_ad", context()), shadowOf(footer.getDrawable()).getCreatedFromResId());

        // The house ad opens a store search for the publisher.
        tips.findViewById(R.id.house_ad).performClick();
        Intent store = shadowOf(tips).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=pub:\"Example Publisher\"", store.getDataString());
    }

    @Test
    public void refreshesComeOnTheMainThreadOnceAnIntervalStopForAPauseAndGoOnAfterABanner() throws Exception {
        startServer();
        Activity tips = openStartModule();
        // The interval is set after the start module is up, so only screens opened from here on
        // use it.
        setApplicationPref("admarvel_refresh", "1");
        ShadowLog.clear();
        Activity glossary = openTab(tips, 1);
        checkRefreshes(glossary);
        // The forum server must have counted at least four hits on that path before the check
        // moves on to the About screen.
        waitFor(() -> server.hits("/dart/baby.app;ord=") >= 4);
        ShadowLog.clear();
        checkRefreshes(openTab(glossary, 3));
    }

    /**
     * One request when the screen shows, then one an interval from the main thread, none while
     * paused, and on again after a pause over a banner.
     */
    private static void checkRefreshes(Activity screen) throws Exception {
        // The real-time sleep followed by idle lets the request the screen makes on showing reach
        // the log.
        Thread.sleep(100);
        idle();
        assertEquals(1, requests());
        // Sleeping without running the looper brings no new request, which shows that refreshes
        // are posted to the main thread.
        Thread.sleep(1400);
        assertEquals(1, requests());
        // waitFor runs the looper, so the queued refreshes now go out.
        waitFor(() -> requests() >= 4);

        pause(screen);
        idle();
        long paused = requests();
        Thread.sleep(1200);
        idle();
        // While the screen is paused, running the looper adds no request.
        assertEquals(paused, requests());

        ((AdMarvelView.AdMarvelViewListener) screen).onReceiveAd(screen.findViewById(R.id.ad));
        resume(screen);
        waitFor(() -> requests() > paused);
        // Pausing at the end stops this screen's timer before the next screen is checked.
        pause(screen);
    }

    /**
     * Both kinds are counted, because a refresh can turn into an interstitial request.
     */
    private static long requests() {
        return count("AdMarvel", "banner request") + count("AdMarvel", "interstitial request");
    }

    @Test
    public void everyThirdRefreshAsksForAnInterstitialInstead() {
        Activity tips = openStartModule();
        // With the refresh value at 0, each screen in this test makes one request, on showing.
        setApplicationPref("admarvel_refresh", "0");
        ActivityTrackerHelper.resetCount();
        ShadowLog.clear();
        Activity glossary = openTab(tips, 1);
        Activity about = openTab(glossary, 3);
        Activity tipsAgain = openTab(about, 0);
        openTab(tipsAgain, 1);
        List<String> requests = new ArrayList<>();
        for (String message : logs("AdMarvel")) {
            if (message.contains(" request ")) {
                requests.add(message.substring(0, message.indexOf(' ')));
            }
        }
        // After the counter is reset, the third screen opened asks for an interstitial and the
        // fourth goes back to a banner.
        assertEquals(Arrays.asList("banner", "banner", "interstitial", "banner"), requests);
        assertEquals(1, count("AdMarvel", "interstitial request partner=partner-baby site=site-baby-interstitial"));
    }

    @Test
    public void theActivityScreenTargetingWinsAndSkipsEntriesWithoutAValue() {
        Activity tips = openStartModule();
        // The screen's own targeting replaces the app's entries. "broken" has no '=' and is
        // dropped, and "age=3=4" keeps only "3" as its value.
        context().getSharedPreferences("GlossaryMain", 0).edit().putString("admarvel_vars", "topic=words,broken,age=3=4").commit();
        openTab(tips, 1);
        assertTrue(logs("AdMarvel").contains("banner request partner=partner-baby site=site-baby-banner targeting={topic=words, age=3}"));
    }

    @Test
    public void theInterstitialCountWrapsAtItsThreshold() {
        openStartModule();
        ActivityTrackerHelper.setResetOnActivityCount(3);
        ActivityTrackerHelper.resetCount();
        ActivityTrackerHelper.incrementCount();
        ActivityTrackerHelper.incrementCount();
        assertEquals(2, ActivityTrackerHelper.getActivityCount());
        ActivityTrackerHelper.incrementCount();
        assertEquals(3, ActivityTrackerHelper.getActivityCount());
        // Reading the count once it has reached the threshold returns it and resets it to 0.
        assertEquals(0, ActivityTrackerHelper.getActivityCount());
        for (int i = 0; i < 4; i++) {
            ActivityTrackerHelper.incrementCount();
        }
        // Trace: four increments from 0 reach 3, and the fourth wraps to 1.
        assertEquals(1, ActivityTrackerHelper.getActivityCount());
        ActivityTrackerHelper.resetCount();

        // A threshold of 0 turns the wrap off, so five increments read 5.
        ActivityTrackerHelper.setResetOnActivityCount(0);
        for (int i = 0; i < 5; i++) {
            ActivityTrackerHelper.incrementCount();
        }
        assertEquals(5, ActivityTrackerHelper.getActivityCount());
    }

    @Test
    public void theLauncherStartsAnalyticsAndEachScreenLogsItsPage() throws Exception {
        openStartModule();
        // The launch logs page views for the newsletter page and for the tips list.
        assertTrue(logs("Omniture").contains("track account=babycompanion-app server=metrics.example pageName=newsletter channel=newsletter"));
        assertTrue(logs("Omniture").contains("track account=babycompanion-app server=metrics.example pageName=tips:list channel=tips"));
        assertTrue(logs("Flurry").contains("session started key=BABYCOMPANION-FLURRY"));
        assertTrue(logs("comScore").contains("session started id=1000001"));
        // The launch event is sent from a background task, so the test waits for it rather than
        // asserting at once.
        waitFor(() -> logs("AdMobAnalyticsTask").contains("AdMob analytics id=YOUR_ADMOB_ANALYTICS_ID event=applaunch"));
    }
}
