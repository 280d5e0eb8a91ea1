package com.prilaria.android.baseapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.wtebaby.R;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p/>
 * The activity displays the about page content
 */
public class AboutActivity extends ModuleActivity  {
    /**
     * Set once init() has run, so the page is built on the first onResume only and later resumes
     * keep the loaded WebView.
     */
    boolean firstLaunch=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, this.getIntent(), R.layout.about, "main_setting_name");

        BaseApplication.setCurrentActivity(this, getModulePrefSetName());
        // Log the launch of this activity to omniture
        BaseApplication.getInstance().logPage( getModulePrefSet().getString("omniture", ""), getModulePrefSet().getString("channel", ""));
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseApplication.getInstance().logPage( getSbdSettings().getString(this.getActivityPrefSet(),"omniture", ""), getSbdSettings().getString(this.getActivityPrefSet(), "channel", ""));

        if (this.firstLaunch) {
            init();
            this.firstLaunch = false;
        }
    }

    private void init() {
        getHelper().setTextViewStyledText(R.id.title, getSbdSettings().getString(getActivityPrefSet(), "title", "South Beach Diet"), "title_font", "title_font_color", "title_font_size");

        WebView wv = (WebView) findViewById(R.id.webview);

        wv.setBackgroundColor(Color.TRANSPARENT);

        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        // Open links in the external browser
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation inside the page, link taps included, goes to an ACTION_VIEW
                // intent. Returning true stops the WebView from loading the URL itself. A link that
                // no installed app handles opens nothing.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    AboutActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }
        });

        String copy = this.getHelper().getString("copy", "<p>About South Beach Diet.</p>");

        // Without an about content image entry, the "%@" in copy is replaced by nothing.
        String aboutContentImageName = this.getHelper().getString("about_content_image", null);
        int resId = aboutContentImageName == null ? 0 : BaseApplication.getResourceFromDrawableName(aboutContentImageName, this);

        // The lookup above used only the name before the first dot, but the path keeps the full
        // file name with its extension.
        String aboutContentImagePath = getSbdSettings().getAssetFilepathForResourceId(resId) + aboutContentImageName;
        
        // Only the first "%@" in copy becomes the image tag. Any further "%@" stay as literal
        // text.
        StringBuffer content = new IosStringFormatFilter(copy, new String[] { aboutContentImageName == null ? "" : "<img style=\"margin-left : 8px;padding:2px;\"" + "src=\"file:///android_asset/" + aboutContentImagePath + "\"/>" }).filter();
        // Prepended after filtering, so a "%@" cannot appear in the style text and it always comes
        // before the copy.
        content.insert(0, "<style> a { text-decoration: none; } </style>");


        wv.loadDataWithBaseURL("dummyscheme://dummypath", content.toString(), "text/html", "utf-8", "");

    }

    /**
     * Provides ios style string formating. right now, only "%@" is supported.
     */
    public static class IosStringFormatFilter {

        private static final String PATTERN_STR = "%@";
        private static final Pattern PATTERN = Pattern.compile(PATTERN_STR);
        /**
         * The buffer and matcher serve a single filter() run. A second call finds no more matches
         * and appends the tail again to the same buffer.
         */
        private StringBuffer buffer = new StringBuffer();
        private Matcher matcher;
        private List<String> replacements;

        /**
         * @param str          original str to filter
         * @param replacements replacements for "%@".
         */
        public IosStringFormatFilter(String str, List<String> replacements) {
            this.matcher = PATTERN.matcher(str);
            this.replacements = replacements;
        }

        public IosStringFormatFilter(String str, String[] replacements) {
            this(str, Arrays.asList(replacements));
        }

        /**
         * Replaces each "%@" in order with the next replacement, matching String.format in iOS.
         * Occurrences beyond the number of replacements are left as they are.
         */
        public StringBuffer filter() {
            int i = 0;
            while (matcher.find()) {
                if (i >= replacements.size()) {
                    break;
                }
                String replacement = replacements.get(i);
                // In the replacement text, '$' is read as a group reference and '\' as an escape,
                // not as literal characters.
                matcher.appendReplacement(buffer, replacement);
                ++i;
            }
            // Copies everything after the last replaced match, including any unreplaced "%@". With
            // no match, this is the whole input.
            return matcher.appendTail(buffer);
        }

    }

    @Override
    public boolean handleBackButton() {
       return false;
    }

    @Override
    public boolean showAds() {
        return true;
    }
}
