/*
 * Lists the tips for a module: the items from getListItemsForModule are copied into an array with
 * one extra null entry at the end, and ImageRowAdapter draws each row with a top, middle or bottom
 * background, a title, a date subtitle and an asset thumbnail, leaving the null row blank. Tapping
 * a real row opens ItemDescriptionActivity with the module name, the row index and the real item
 * count. An incoming sub_page_index1 extra opens that item at once on first creation. listItems
 * holds only the real items, so its length bounds clicks and is the count passed on.
 */
package com.prilaria.android.baseapp;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdContentParserHandlerTipsGlossary;
import com.prilaria.android.baseapp.helpers.TextColorTextView;
import com.prilaria.android.baseapp.templates.ActivityModuleHost;
import com.prilaria.android.baseapp.templates.ModuleListActivity;
import com.prilaria.android.wtebaby.R;

public class TipsActivity extends ModuleListActivity {

    private static final String LOGTAG = TipsActivity.class.getSimpleName();

    /**
     * Real items only, without the dummy row; empty until onCreate loads them.
     */
    SbdContentParserHandlerTipsGlossary.ListItem listItems[] = { };




    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getIntent(), R.layout.module_main, "main_setting_name");
        // Registers this activity as current under its module preference set name.
        BaseApplication.setCurrentActivity(this, getModulePrefSetName());

        // other setup
        getHelper().setTextViewStyledText(
                R.id.title,
                getSbdSettings().getString(getActivityPrefSet(), "title", "South Beach Diet"),
                "title_font", "title_font_color", "title_font_size"
        );

        BaseApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""), getSbdSettings().getString(getActivityPrefSet(), "channel", ""));

        // Loaded on every creation; for example 5 items give a 6-entry adapter array with the null
        // at index 5.
        listItems = getSbdSettings().getListItemsForModule(getModulePrefSetName());

        // must add a "dummy" entry for an item that is never visible but
        // needed by the list item

        final SbdContentParserHandlerTipsGlossary.ListItem itemsWithExtra[] =
                new SbdContentParserHandlerTipsGlossary.ListItem[listItems.length+1];

        // copy items
        System.arraycopy(listItems, 0, itemsWithExtra, 0, listItems.length);

        // set to null and never drawn
        itemsWithExtra[listItems.length] = null;


        // ready to set the list adapter
        setListAdapter(new ImageRowAdapter(this, itemsWithExtra));

        // An incoming "sub_page_index1" opens that item's description straight away, on top of the
        // list, on the first creation; a screen recreated after a turn has it open already.
        String subPage = this.getIntent().getStringExtra("sub_page_index1");
        if (subPage != null && savedInstanceState == null) {
            Intent intent = new Intent(this, ItemDescriptionActivity.class);
            intent.putExtra("module_pname", getModulePrefSetName());
            // The extra is a string and must parse as an int; a non-numeric value throws
            // NumberFormatException.
            intent.putExtra("item_index", Integer.parseInt(subPage));
            intent.putExtra("list_item_count", listItems.length);
            startActivity(intent);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);
        // The dummy row holds no tip and opens nothing.
        if (position >= listItems.length) return;

        // highlight the row briefly
        final Drawable d = v.getBackground();
        // A bluish MULTIPLY filter marks the tapped row while the description opens, and is
        // cleared 100 ms later.
        d.setColorFilter(Color.argb(127, 127, 127, 255), PorterDuff.Mode.MULTIPLY);
        v.setBackgroundDrawable(d);

        final Intent intent = new Intent(this, ItemDescriptionActivity.class);
        intent.putExtra("module_pname", getModulePrefSetName());
        // Row positions match array indices because the dummy entry comes last.
        intent.putExtra("item_index", position);
        intent.putExtra("list_item_count", listItems.length);
        startActivity(intent);

        new Handler().postDelayed(new Runnable() {

            public void run() {
                d.clearColorFilter();
                v.setBackgroundDrawable(d);
            }


        }, 100);

    }




    @Override
    public boolean handleBackButton() {
        return false;
    }

    @Override
    public boolean showAds() {
        return true;
    }
    /**
     * Draws tip rows from an array whose last entry is null; the context must be a ListActivity
     * that also implements ActivityModuleHost, which the text styling calls use.
     */
    public static class ImageRowAdapter extends ArrayAdapter<SbdContentParserHandlerTipsGlossary.ListItem> {
        final ListActivity context;
        final ActivityModuleHost activityModuleHost;
        final int count;
        ImageRowAdapter(final ListActivity context, final SbdContentParserHandlerTipsGlossary.ListItem items[]) {
            super(context, R.layout.list_row_image_title_subtitle, items);
            this.context = context;
            assert context instanceof ActivityModuleHost;
            this.activityModuleHost = (ActivityModuleHost)context;
            this.count = items.length;
        }

        @Override
        public View getView(final int position, final View cv, final ViewGroup parent) {
            // Reads the item back through the list's adapter, which is this one; the dummy row
            // gives null.
            final SbdContentParserHandlerTipsGlossary.ListItem item = (SbdContentParserHandlerTipsGlossary.ListItem) context.getListAdapter().getItem(position);
            // A fresh row is inflated on every call and cv is not used, so nothing carries over
            // between rows.
            View view = context.getLayoutInflater().inflate(R.layout.list_row_image_title_subtitle, null, false);
            boolean blank = false;
            // With 3 real items the count is 4: row 0 gets the top image, 1 middle, 2 bottom, 3
            // blank. With one real item, row 0 takes the top image and no bottom image appears,
            // since this test runs first. With no real item, row 0 is the blank dummy row.
            if (position == 0 && item != null) { // first visible cell, not index of last cell
                String resourceName = TipsActivity.getSbdSettings().getApplicationPrefSet().getString("list_item_top", null);
                int resId = BaseApplication.getResourceFromDrawableName(resourceName, getContext());
                // Background drawable names come from the application-level settings
                // list_item_top, list_item_middle and list_item_bottom.
                view.setBackgroundResource(resId);

            } else if (position >= context.getListAdapter().getCount() - 2) {  // second to last visible cell because there is a hidden last cell
                if (position == context.getListAdapter().getCount() - 2) {
                    String resourceName = TipsActivity.getSbdSettings().getApplicationPrefSet().getString("list_item_bottom", null);
                    int resId = BaseApplication.getResourceFromDrawableName(resourceName, getContext());
                    view.setBackgroundResource(resId);
                } else {
                    // last (blank) cell
                    blank = true;
                    // The blank row is transparent and its texts are cleared below; its null item
                    // is never read.
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                String resourceName = TipsActivity.getSbdSettings().getApplicationPrefSet().getString("list_item_middle", null);
                int resId = BaseApplication.getResourceFromDrawableName(resourceName, getContext());
                view.setBackgroundResource(resId);
            }
            TextColorTextView tv = (TextColorTextView) view.findViewById(R.id.item_title);
            if (!blank) {
                // Title and date of the item fill the two text lines, each with its own font
                // settings.
                SbdActivityHelper.setTextViewStyledText(activityModuleHost, tv, item.title,  "list_title_font", "list_title_font_color", "list_title_font_size" );
            } else {
                tv.setText("");
            }
            tv =(TextColorTextView) view.findViewById(R.id.item_subtitle);
            if (!blank) {
                SbdActivityHelper.setTextViewStyledText(activityModuleHost, tv, item.date, "list_subtitle_font", "list_subtitle_font_color", "list_subtitle_font_size");
            } else {
                tv.setText("");
            }
            if (!blank) {
                // The thumbnail is loaded as an asset bitmap; if that gives null, the path is
                // logged as an error and the layout's own image stays.
                Bitmap bitmap = SbdActivityHelper.getAssetContentBitmap(context, item.thumbnail);
                if (bitmap != null) {
                    ImageView image = (ImageView)view.findViewById(R.id.item_thumbnail);
                    image.setImageBitmap(bitmap);
                } else {
                    Log.e(LOGTAG, item.thumbnail);
                }
            }
            return(view);
        }

    };

}
