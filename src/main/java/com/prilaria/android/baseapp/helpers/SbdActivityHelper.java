/*
 * Sets up module screens from per-activity preferences and builds their horizontally scrolling tab
 * strip. Values are read through SbdSettings from the host's activity preference set, and drawable
 * names from those preferences are resolved to resource ids. The strip has one button per module
 * preference set; a click launches that module's activity and finishes the current one.
 * setupTabButtonScroller stores the arrow and tab-row views and only then registers this object as
 * the scroll delegate, so the visibility checks that the scroll callbacks trigger always find
 * those views. It also keeps static date formats and text-styling helpers that callers share.
 */
package com.prilaria.android.baseapp.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaria.android.baseapp.AboutActivity;
import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.ForumsActivity;
import com.prilaria.android.baseapp.GlossaryActivity;
import com.prilaria.android.baseapp.TipsActivity;
import com.prilaria.android.baseapp.templates.ActivityModuleHost;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.wtebaby.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Serves as the tab scroll view's delegate, so scroll and layout events re-evaluate which scroll
 * arrows are visible.
 */
public class SbdActivityHelper implements TrackingHorizontalScrollView.TrackingHorizontalScrollViewDelegate {

    public static final String LOGTAG = SbdActivityHelper.class.getSimpleName();

    private final Activity activity;
    /**
     * The same object as activity, cast once; it supplies the preference set and the current
     * module name.
     */
    private final ActivityModuleHost activityModuleHost;
    private final Context applicationContext;

    public static final String DEFAULT_TITLE = "South Beach Diet";
    public static final int DEFAULT_ITEM_INDEX = 0;
    public static final String INTENT_EXTRA_ITEM_INDEX = "item_index";
    public static final String INTENT_EXTRA_LIST_ITEM_COUNT = "list_item_count";
    /**
     * The key under which a clicked tab passes its module preference set name to the activity it
     * launches.
     */
    public static final String INTENT_EXTRA_MODULE_PREF_SET_NAME = "module_pname";

    public static final String INTENT_EXTRA_GLOSSARY_LIST_ITEM_INDEX = "glossary_list_item_index";
    public static final String INTENT_EXTRA_GLOSSARY_LIST_ITEM_TITLE = "glossary_list_item_title";

    public static final String INTENT_EXTRA_POST_REPLY_TO = "reply_to";
    public static final String INTENT_EXTRA_POST_AUTHOR = "post_author";
    public static final String INTENT_EXTRA_POST_CREATOR = "post_creator";
    public static final String INTENT_EXTRA_POST_MESSAGE_ID = "post_message_id";
    public static final String INTENT_EXTRA_POST_LINK = "post_link";

    public static final String INTENT_EXTRA_POST_DRAFT_TEXT = "post_draft_text";
    public static final String INTENT_EXTRA_POST_DRAFT_FOLDER = "post_draft_folder";
    public static final String INTENT_EXTRA_POST_DRAFT_TOPIC_NAME = "post_draft_topic_name";

    /**
     * These three are assigned only in setupTabButtonScroller, before this object becomes the
     * scroll delegate, and checkTabScrollOrigin reads them.
     */
    private View mTabScrollLeftButton = null;
    private View mTabScrollRightButton = null;

    private View mTabButtonsView = null;

    public SbdActivityHelper(Activity activity) {
        assert(activity instanceof ActivityModuleHost);

        this.activity = activity;
        // The assert runs only when assertions are enabled; otherwise an activity that is not an
        // ActivityModuleHost fails here with ClassCastException.
        this.activityModuleHost = (ActivityModuleHost) activity;

        this.applicationContext = activity.getApplicationContext();

        // The formats are static, so each construction sets the zones on the shared instances:
        // feed times are parsed as GMT, while display and draft times use the device zone.
        feedDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        displayDateFormat.setTimeZone(TimeZone.getDefault());
        draftsDateFormat.setTimeZone(TimeZone.getDefault());
    }

    public static BaseApplication getSbdApp() {
        return BaseApplication.getInstance();
    }

    public static SbdSettings getSbdSettings() {
        return getSbdApp().getSbdSettings();
    }

    private Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Each typed getter reads the host's activity preference set, so the same key can resolve to
     * different values in different activities.
     */
    public boolean getBoolean(String key, boolean defValue) {
        return getSbdSettings().getBoolean(activityModuleHost.getActivityPrefSet(), key, defValue);
    }

    public float getFloat(String key, float defValue) {
        return getSbdSettings().getFloat(activityModuleHost.getActivityPrefSet(), key, defValue);
    }

    public int getInt(String key, int defValue) {
        return getSbdSettings().getInt(activityModuleHost.getActivityPrefSet(), key, defValue);
    }

    public String getString(String key, String defValue) {
        return getSbdSettings().getString(activityModuleHost.getActivityPrefSet(), key, defValue);
    }

    /**
     * Matches the type ignoring case, so "Forum" and "forum" both give ForumsActivity; any other
     * string, including an empty one, throws IllegalArgumentException.
     */
    public static Class<?> getActivityClassForType(String type) {
        Class<?> activityClass;
        if (type.equalsIgnoreCase("tips")) {
            activityClass = TipsActivity.class;
        } else if (type.equalsIgnoreCase("glossary")) {
            activityClass = GlossaryActivity.class;
        } else if (type.equalsIgnoreCase("forum")) {
            activityClass = ForumsActivity.class;
        } else if (type.equalsIgnoreCase("about")) {
            activityClass = AboutActivity.class;
        } else {
            throw new IllegalArgumentException(type);
        }
        return activityClass;
    }

    public static Class<?> getActivityClassForModule(String modulePrefSetName) {
        SharedPreferences modulePrefSet = getSbdSettings().getModulePrefSet(modulePrefSetName);
        // A module with no Type entry yields an empty string, which getActivityClassForType
        // rejects.
        String type = modulePrefSet.getString("Type", "");
        return getActivityClassForType(type);
    }

    public void setupContentViewAndWindow(int contentViewLayoutId, int orientation) {

        // hide the title bar; the header image is only shown in portrait
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Comes after requestWindowFeature because window features must be requested before
        // content is added.
        activity.setContentView(contentViewLayoutId);

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The header preference names a drawable, which is converted to a resource id before
            // it is set on the header view.
            String resourceName = getString("header", null);
            int resid = BaseApplication.getResourceFromDrawableName(resourceName, applicationContext);

            ImageView imageView = (ImageView) activity.findViewById(R.id.header_image);
            imageView.setImageResource(resid);
            imageView.bringToFront();
        } else {
            View imageView = activity.findViewById(R.id.header_image);
            // GONE rather than INVISIBLE, so the header takes no space in landscape.
            imageView.setVisibility(View.GONE);
        }

    }

    public void setViewBackground(int viewResId) {
        // Uses the activity's background preference as the drawable name and hands the resolved id
        // to the two-argument overload.
        String resourceName = getString("background", null);
        int drawableResId = BaseApplication.getResourceFromDrawableName(resourceName, applicationContext);
        setViewBackground(viewResId, drawableResId);
    }

    public void setViewBackground(int viewResId, int drawableResId) {
        View v = activity.findViewById(viewResId);
        // A view id that is not in the layout is skipped without error.
        if (v != null) {
            v.setBackgroundResource(drawableResId);
        }
    }

    /**
     * Must run after setContentView because it looks up views by id. Order: spacer, strip
     * background, left and right arrows, the tab buttons, and finally scroll tracking. If the
     * tab_buttons layout is absent, no arrows or tracking are set up.
     */
    public void setupTabButtonScroller() {
        int orientation = activity.getResources().getConfiguration().orientation;

        View leftSpace = activity.findViewById(R.id.tab_scroll_leftspace);
        if (leftSpace != null) {
            // the left spacer is only shown in landscape
            leftSpace.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
        }

        String resourceName = getString("scroller_background", null);
        int resid = BaseApplication.getResourceFromDrawableName(resourceName, applicationContext);
        ImageView background = (ImageView) activity.findViewById(R.id.tab_scroll_background_image);
        if (background != null) {
            background.setImageResource(resid);
        }

        LinearLayout ll = (LinearLayout) activity.findViewById(R.id.tab_buttons);
        if (ll != null) {
            // Stored for checkTabScrollOrigin, whose right-arrow test needs the full width of the
            // tab row.
            mTabButtonsView = ll;

            ImageView scrollLeftImageView = (ImageView) activity.findViewById(R.id.scroll_left_button);
            resourceName = getString("scroller_left_button", null);
            resid = BaseApplication.getResourceFromDrawableName(resourceName, applicationContext);
            scrollLeftImageView.setImageResource(resid);
            scrollLeftImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // fullScroll(FOCUS_LEFT) jumps to the start of the row rather than moving one
                    // tab.
                    activity.runOnUiThread(
                            new Runnable() {
                                public void run() {
                                    activityModuleHost.getTabButtonScrollView().fullScroll(View.FOCUS_LEFT);
                                }
                            }
                            );
                }
            });
            // the scrollers are hidden outside portrait
            if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                // INVISIBLE keeps the arrow's space in the layout while hiding it.
                scrollLeftImageView.setVisibility(View.INVISIBLE);
            }

            mTabScrollLeftButton = scrollLeftImageView;

            ImageView scrollRightImageView = (ImageView) activity.findViewById(R.id.scroll_right_button);
            resourceName = getString("scroller_right_button", null);
            resid = BaseApplication.getResourceFromDrawableName(resourceName, applicationContext);
            scrollRightImageView.setImageResource(resid);
            scrollRightImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.runOnUiThread(
                            new Runnable() {
                                public void run() {
                                    activityModuleHost.getTabButtonScrollView().fullScroll(View.FOCUS_RIGHT);
                                }
                            }
                            );
                }
            });
            // the scrollers are hidden outside portrait
            if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                scrollRightImageView.setVisibility(View.INVISIBLE);
            }

            mTabScrollRightButton = scrollRightImageView;

            // Fills the row before tracking starts, so the first visibility check sees the
            // buttons.
            setTabScrollButtons();

            HorizontalScrollView tabScrollView = (HorizontalScrollView) activity.findViewById(R.id.tab_scroll);
            tabScrollView.setSmoothScrollingEnabled(true);

            // Arrow visibility follows scrolling only when the layout uses the tracking subclass;
            // with a plain HorizontalScrollView the arrows keep the state set above.
            if (tabScrollView instanceof TrackingHorizontalScrollView) {
                TrackingHorizontalScrollView trackingTabScrollView = (TrackingHorizontalScrollView) tabScrollView;

                trackingTabScrollView.setDelegate(this);
                // First check at offset 0. The left arrow is hidden; in portrait the right arrow
                // shows only if the row is wider than the viewport plus one arrow width.
                checkTabScrollOrigin(trackingTabScrollView, 0, 0);
            }

        }

    }

    public ActivityModuleHost getActivityModuleHost() {
        return activityModuleHost;
    }

    /**
     * Appends one button per module preference set name, in the order SbdSettings returns them.
     * Existing children are not removed, so each call adds another full set.
     */
    public void setTabScrollButtons() {
        LinearLayout tabButtons = (LinearLayout) activity.findViewById(R.id.tab_buttons);

        List<String> modulePnames = getSbdSettings().getModulePrefSetNames();
        for (String modulePname : modulePnames) {
            Button button = newTabButton(modulePname);
            // Tags each button with its module name under the R.id.title key.
            button.setTag(R.id.title, modulePname);
            tabButtons.addView(button);
        }
    }

    private String mAboutModulePname = null;

    public String getAboutModulePname() {
        return mAboutModulePname;
    }

    /**
     * Builds one tab. The current module's tab shows only its image, sized to the drawable's
     * minimum, and has no click listener. Every other tab is a transparent text button that
     * launches its module.
     */
    private Button newTabButton(String modulePname) {
        Class<?> klass = null;

        // Reads the module's settings straight from the SharedPreferences file named after the
        // module, not through SbdSettings.
        SharedPreferences modulePrefSet = activity.getSharedPreferences(modulePname, Context.MODE_PRIVATE);
        // If tab_title is missing, the module name is used as the title.
        String tabTitle = modulePrefSet.getString("tab_title", modulePname);
        String resourceName = modulePrefSet.getString("tab_button_image", null);
        int tabButtonImage = BaseApplication.getResourceFromDrawableName(resourceName, applicationContext);

        String type = modulePrefSet.getString("Type", "");
        // Uses the same case-insensitive type mapping as getActivityClassForType; an unrecognised
        // Type throws IllegalArgumentException before any view is created.
        if (type.equalsIgnoreCase("About")) {
            klass = AboutActivity.class;
        } else if (type.equalsIgnoreCase("Forum")) {
            klass = ForumsActivity.class;
        } else if (type.equalsIgnoreCase("Glossary")) {
            klass = GlossaryActivity.class;
        } else if (type.equalsIgnoreCase("Tips")) {
            klass = TipsActivity.class;
        }

        if (klass == null) {
            throw new IllegalArgumentException(type);
        }

        // Done accepting params - start creating view
        Button tabButton = new Button(activity);

        tabButton.setBackgroundColor(Color.TRANSPARENT);

        Drawable drawable = getApplicationContext().getResources().getDrawable(tabButtonImage);

        // Stores the drawable's intrinsic width, as a string, under the tab_scroll tag key.
        tabButton.setTag(R.id.tab_scroll, String.valueOf(drawable.getIntrinsicWidth()));

        tabButton.setGravity(Gravity.CENTER);

        // A case-insensitive match against the host's own module marks the selected tab.
        if (modulePname.equalsIgnoreCase(activityModuleHost.getModulePrefSetName())) {
            tabButton.setWidth(drawable.getMinimumWidth());
            tabButton.setHeight(drawable.getMinimumHeight());
            tabButton.setBackgroundDrawable(drawable);
        } else {
            // Unselected tabs take the width of their text and fill the row's height.
            tabButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));

            tabButton.setTypeface(Typeface.DEFAULT);

            tabButton.setTextColor(Color.WHITE);
            tabButton.setTextSize(SbdSettings.DEFAULT_TAB_TITLE_TEXT_SIZE);
            tabButton.setText(tabTitle);
            final Class<?> targetClass = klass;
            tabButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    HorizontalScrollView tabScrollView = (HorizontalScrollView) activity.findViewById(R.id.tab_scroll);

                    // button edges relative to the current scroll position
                    int left = v.getLeft() - tabScrollView.getScrollX();
                    int right = v.getRight() - tabScrollView.getScrollX();

                    // scroll so the button is not hidden behind the scroll buttons
                    int offset;
                    View leftButton = activity.findViewById(R.id.scroll_left_button);
                    Log.e(LOGTAG, "leftButton.getRight()=" + leftButton.getRight() + " v.getLeft()=" + left);
                    // Example: if the left arrow's right edge is at 40 and the button's left edge
                    // is at 10, the offset is -30, so the row scrolls 30 pixels left and the
                    // button clears the arrow.
                    if (left < leftButton.getRight()) {
                        offset = left - leftButton.getRight();
                        tabScrollView.scrollBy(offset, 0);
                    }

                    View rightButton = activity.findViewById(R.id.scroll_right_button);
                    // Likewise, a button whose right edge is at 300 with the right arrow starting
                    // at 280 scrolls the row right by 20.
                    if (right > rightButton.getLeft()) {
                        offset = right - rightButton.getLeft();
                        tabScrollView.scrollBy(offset, 0);
                    }

                    Intent intent = new Intent(activity, targetClass);
                    intent.putExtra(INTENT_EXTRA_MODULE_PREF_SET_NAME, modulePname);
                    activity.startActivity(intent);

                    // Finishes the current activity through ModuleActivity after the new one is
                    // started, then passes 0 for both the enter and exit transition animations.
                    ModuleActivity.delayedFinish(activity);
                    MultiversionAndroid.getInstance().activityOverridePendingTransition(activity, 0, 0);

                }
            });

        }

        return tabButton;

    }

    /**
     * Loads a bitmap from the Data/content/images asset folder. If the asset cannot be opened or
     * read, the error is logged and null is returned; decodeStream also returns null for data it
     * cannot decode.
     */
    public static Bitmap getAssetContentBitmap(Context context, String assetName) {
        Bitmap bitmap = null;

        AssetManager assetManager = context.getAssets();

        InputStream inputStream = null;
        String assetPath = "Data/content/images/" + assetName;
        try {
            inputStream = assetManager.open(assetPath);
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            Log.e(LOGTAG, assetPath, e);
        } finally {
            // The stream is closed on every path, and any failure to close it is ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Yes, caught and forgotten
                }
            }
        }

        return bitmap;
    }

    public Bitmap getAssetContentBitmap(String assetName) {
        return getAssetContentBitmap(getApplicationContext(), assetName);
    }

    public void setTextViewStyledText(int resid, CharSequence text, String fontPrefsKey, String colorPrefsKey, String sizePrefsKey) {
        // The cast requires the id to refer to a TextColorTextView; the colour is then applied
        // through setTextColorForDrawing.
        TextColorTextView textView = (TextColorTextView) activity.findViewById(resid);
        setTextViewStyledText(activityModuleHost, textView, text, fontPrefsKey, colorPrefsKey, sizePrefsKey);
    }

    public static void setTextViewStyledText(ActivityModuleHost activityModuleHost, Activity activity, int textViewResourceId, CharSequence text,
                                             String fontPrefsKey, String colorPrefsKey, String sizePrefsKey) {
        // Accepts any TextView and logs a warning, rather than failing, when the id is not found.
        TextView tv = (TextView) activity.findViewById(textViewResourceId);

        if (tv != null) {
            // Because tv is typed as TextView, this call binds to the TextView overload even when
            // the view is a TextColorTextView.
            setTextViewStyledText(activityModuleHost, tv, text, fontPrefsKey, colorPrefsKey, sizePrefsKey);
        } else {
            Log.w(BaseApplication.LOGTAG, String.format("TextView not found to style. fontPrefsKey: %s", fontPrefsKey));
        }
    }

    public static void setTextViewStyledText(ActivityModuleHost activityModuleHost, TextColorTextView textView, CharSequence text,
                                             String fontPrefsKey, String colorPrefsKey, String sizePrefsKey) {
        SharedPreferences activityPrefSet = activityModuleHost.getActivityPrefSet();
        // Missing keys default to Arial, colour 0 and size 14; as an ARGB int, colour 0 is fully
        // transparent.
        String typefaceName = getSbdSettings().getString(activityPrefSet, fontPrefsKey, "Arial");
        int color = getSbdSettings().getInt(activityPrefSet, colorPrefsKey, 0);
        float size = getSbdSettings().getFloat(activityPrefSet, sizePrefsKey, 14f);

        // The check is case-sensitive: a name such as "Arial Bold" requests bold, but "arial bold"
        // does not.
        int style = typefaceName.contains("Bold") ? Typeface.BOLD : Typeface.NORMAL;
        Typeface typeface = Typeface.create(typefaceName, style);
        textView.setTypeface(typeface);
        textView.setTextColorForDrawing(color);
        textView.setTextSize(size);
        textView.setText(text);
    }

    public static void setTextViewStyledText(ActivityModuleHost activityModuleHost, TextView textView, CharSequence text,
                                             String fontPrefsKey, String colorPrefsKey, String sizePrefsKey) {
        SharedPreferences activityPrefSet = activityModuleHost.getActivityPrefSet();
        String typefaceName = getSbdSettings().getString(activityPrefSet, fontPrefsKey, "Arial");
        int color = getSbdSettings().getInt(activityPrefSet, colorPrefsKey, 0);
        float size = getSbdSettings().getFloat(activityPrefSet, sizePrefsKey, 14f);

        int style = typefaceName.contains("Bold") ? Typeface.BOLD : Typeface.NORMAL;
        Typeface typeface = Typeface.create(typefaceName, style);
        textView.setTypeface(typeface);
        textView.setTextColor(color);
        textView.setTextSize(size);
        textView.setText(text);
    }

    public String getFileUrlForAsset(String assetKey) {
        String resourceName = getString(assetKey, null);
        int resId = BaseApplication.getResourceFromDrawableName(resourceName, applicationContext);
        return "file:///android_asset/" + getSbdSettings().getAssetFilepathForResourceId(resId);
    }

    /**
     * Feed timestamps carry a literal UTC suffix; the zones that parsing and formatting use are
     * set in the constructor.
     */
    private static final SimpleDateFormat feedDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
    private static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("MMM-dd h:mm a");
    private static final SimpleDateFormat draftsDateFormat = new SimpleDateFormat("M/dd/yy");

    /**
     * Converts a feed timestamp into the display form; input that cannot be parsed yields an empty
     * string instead of an exception.
     */
    public static String feedToDisplayDate(String feedDate) {
        String s = "";
        try {
            Date date = feedDateFormat.parse(feedDate);
            s = displayDateFormat.format(date);
        } catch (ParseException e) {
            ;
        }
        return s;
    }

    /**
     * Returns the shared instance itself, so if a caller changes its pattern or zone, every user
     * of the helper sees the change.
     */
    public static SimpleDateFormat getDisplayDateFormat() {
        return displayDateFormat;
    }

    public static SimpleDateFormat getDraftsDateFormat() {
        return draftsDateFormat;
    }

    /**
     * Each scroll change re-evaluates arrow visibility from the new left offset.
     */
    public void TrackingHorizontalScrollViewChanged(TrackingHorizontalScrollView scrollView, int l, int t, int oldl, int oldt) {
        checkTabScrollOrigin(scrollView, l, t);
    }

    public void TrackingHorizontalScrollViewLayoutComplete(TrackingHorizontalScrollView scrollView, int l, int t, int r, int b) {
        // After layout, the current scroll position is read again because the row or viewport
        // width may have changed.
        checkTabScrollOrigin(scrollView, scrollView.getScrollX(), scrollView.getScrollY());
    }

    /**
     * Hides the left arrow while the offset is within one arrow width of the start. Hides the
     * right arrow once the offset reaches the row width minus the viewport width minus the arrow
     * width. Example: a row of 800, a viewport of 320 and an arrow of 40 give a limit of 440, so
     * l=440 hides it.
     */
    private void checkTabScrollOrigin(TrackingHorizontalScrollView scrollView, int l, int t) {
        // the scrollers stay hidden outside portrait, as setupTabButtonScroller left them
        boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Left scroller
        if (!portrait || l <= mTabScrollLeftButton.getWidth()) {
            mTabScrollLeftButton.setVisibility(View.INVISIBLE);
        } else {
            mTabScrollLeftButton.setVisibility(View.VISIBLE);
        }

        Log.v("TabScrollTemp", String.format("width=%d   scrollrightbuttonwidth=%d   l=%d", scrollView.getWidth(), mTabScrollRightButton.getWidth(), l));

        // Right scroller
        if (!portrait || l >= mTabButtonsView.getWidth() - scrollView.getWidth() - mTabScrollRightButton.getWidth()) {
            mTabScrollRightButton.setVisibility(View.INVISIBLE);
        } else {
            mTabScrollRightButton.setVisibility(View.VISIBLE);
        }
    }
}
