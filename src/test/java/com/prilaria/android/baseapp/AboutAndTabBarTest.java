/*
 * Robolectric tests of the module tab bar and the About screen, driven through AppTestCase's
 * launch and tap helpers. They check the tab count and how the current tab looks, and that
 * switching tabs finishes the old screen. They also cover the scroll arrows, the About web copy
 * and its link handling, the placeholder filter and the mapping from module type to screen.
 */
package com.prilaria.android.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HorizontalScrollView;

import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.wtebaby.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class AboutAndTabBarTest extends AppTestCase {

    @Test
    public void theTabBarShowsEveryModuleAndSwitchesToTheTappedOne() {
        Activity tips = openStartModule();
        ViewGroup tabs = tips.findViewById(R.id.tab_buttons);
        assertEquals(4, tabs.getChildCount());
        Button current = (Button) tabs.getChildAt(0);
        // The current module's tab has no text; its look comes only from its background drawable.
        assertEquals("", current.getText().toString());
        assertEquals(BaseApplication.getResourceFromDrawableName("scroll_button_babycare", context()),
                shadowOf(current.getBackground()).getCreatedFromResId());
        Button forum = (Button) tabs.getChildAt(2);
        assertEquals("Forum", forum.getText().toString());
        // Tabs other than the current one carry a label drawn in white.
        assertEquals(Color.WHITE, forum.getCurrentTextColor());

        Activity about = openTab(tips, 3);
        assertTrue(about instanceof AboutActivity);
        assertEquals("module_v2_3", about.getIntent().getStringExtra("module_pname"));
        // Switching modules finishes the screen the tap came from.
        assertTrue(tips.isFinishing());
        // On the About screen, tab 3 is now the one shown as current, so its text is empty.
        assertEquals("", ((Button) ((ViewGroup) about.findViewById(R.id.tab_buttons)).getChildAt(3)).getText().toString());
    }

    @Test
    public void theScrollArrowsScrollTheBarAndHideAtItsEnds() {
        Activity tips = openStartModule();
        HorizontalScrollView bar = tips.findViewById(R.id.tab_scroll);
        View left = tips.findViewById(R.id.scroll_left_button);
        View right = tips.findViewById(R.id.scroll_right_button);
        // The buttons are wider than the scroll view, so the bar can scroll, and at scroll 0 only
        // the right arrow shows.
        assertTrue(tips.findViewById(R.id.tab_buttons).getWidth() > bar.getWidth());
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        right.performClick();
        idle();
        // computeScroll advances the smooth-scroll animation that the tap started, once idle has
        // run the looper.
        bar.computeScroll();
        // Scrolling further than the arrow's width shows that the bar really moved, and a single
        // tap takes it to the end, which hides the right arrow.
        assertTrue(bar.getScrollX() > left.getWidth());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());

        left.performClick();
        idle();
        bar.computeScroll();
        // The left arrow takes the bar back to 0, which hides that arrow again.
        assertEquals(0, bar.getScrollX());
        assertEquals(View.INVISIBLE, left.getVisibility());
    }

    @Test
    public void aboutShowsItsCopyWithTheAboutImageAndOpensLinksInTheBrowser() throws Exception {
        AboutActivity about = (AboutActivity) openTab(openStartModule(), 3);
        assertEquals("About", text(about, R.id.title));
        WebView webView = about.findViewById(R.id.webview);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        // The image tag points into the app's assets, and every %@ placeholder in the copy has
        // been filled.
        assertTrue(page.data.contains("src=\"file:///android_asset/Data/images/about_content_image.png\""));
        assertFalse(page.data.contains("%@"));
        // open throws if the asset is missing, so this checks that the page's image exists.
        context().getAssets().open("Data/images/about_content_image.png").close();

        // Returning true means the WebView does not load the link itself; instead a VIEW intent is
        // started with the same link.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8089/about"));
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8089/about", browser.getDataString());

        // With checkActivities on, Robolectric throws when no activity handles an intent, so this
        // checks that a mail link is still handled without an exception escaping.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:help@example.com"));

        // Removing the image pref and starting About afresh makes the copy render with no image
        // tag and no leftover placeholder.
        context().getSharedPreferences("AboutMain", 0).edit().remove("about_content_image").commit();
        AboutActivity withoutImage = (AboutActivity) start(new Intent(context(), AboutActivity.class).putExtra("module_pname", "module_v2_3"));
        String copy = shadowOf((WebView) withoutImage.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(copy.contains("a tip for every day"));
        assertFalse(copy.contains("<img"));
        assertFalse(copy.contains("%@"));
    }

    @Test
    public void iosFormatReplacesPlaceholdersInOrderAndLeavesTheRest() {
        // Each %@ takes the next argument from left to right; placeholders beyond the last
        // argument stay as they are, and text without marks comes back unchanged.
        assertEquals("a X b Y c", new AboutActivity.IosStringFormatFilter("a %@ b %@ c", new String[] { "X", "Y" }).filter().toString());
        assertEquals("a X b %@", new AboutActivity.IosStringFormatFilter("a %@ b %@", new String[] { "X" }).filter().toString());
        assertEquals("no marks", new AboutActivity.IosStringFormatFilter("no marks", new String[] { "X" }).filter().toString());
    }

    @Test
    public void eachModuleTypeOpensItsScreen() {
        // The lookup ignores case, as "tips", "Glossary" and "FORUM" show.
        assertEquals(TipsActivity.class, SbdActivityHelper.getActivityClassForType("tips"));
        assertEquals(GlossaryActivity.class, SbdActivityHelper.getActivityClassForType("Glossary"));
        assertEquals(ForumsActivity.class, SbdActivityHelper.getActivityClassForType("FORUM"));
        assertEquals(AboutActivity.class, SbdActivityHelper.getActivityClassForType("About"));
        try {
            // An unknown type throws IllegalArgumentException, with the type itself as the
            // message.
            SbdActivityHelper.getActivityClassForType("Recipes");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Recipes", expected.getMessage());
        }
    }
}
