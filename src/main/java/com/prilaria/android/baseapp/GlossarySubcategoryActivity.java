/*
 * Shows the subcategories of one glossary entry as a list and opens ItemDescriptionActivity either
 * for a tapped row or, on first creation, for an entry named in the launching intent. The glossary
 * entry is looked up from a module pref set name and an index taken from the intent. Its
 * subcategories fill listItems, and the adapter gets a copy with one null slot added at the end.
 * Each detail screen opened from here gets the module name, the glossary index, the item index and
 * the subcategory count, so it can rebuild the same entry and page up and down.
 */
package com.prilaria.android.baseapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.prilaria.android.baseapp.helpers.SbdContentParserHandlerTipsGlossary;
import com.prilaria.android.baseapp.templates.ModuleListActivity;
import com.prilaria.android.wtebaby.R;

public class GlossarySubcategoryActivity extends ModuleListActivity {
    /**
     * The glossary entry whose subcategories this screen lists; it is set once in onCreate.
     */
    private SbdContentParserHandlerTipsGlossary.ListItem glossaryListItem; 
    /**
     * Position of that entry in the module's list, passed on to each detail screen so that screen
     * fetches the same entry.
     */
    private int glossaryListItemIndex;
    /**
     * Starts empty so that length reads work before onCreate fills it; its length, not the
     * adapter's, is the number of real rows.
     */
    private SbdContentParserHandlerTipsGlossary.ListItem[] listItems = new SbdContentParserHandlerTipsGlossary.ListItem[] {};

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	Intent intent = getIntent();    	
        // The base class must run first, because it inflates module_list and sets up the settings
        // and helper used below.
        super.onCreate(savedInstanceState, intent, R.layout.module_list, "list_setting_name");

        BaseApplication.setCurrentSubActivity(this); 
        BaseApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
        		getSbdSettings().getString(getActivityPrefSet(), "channel", ""));
    	
        String modulePrefSetName = intent.getStringExtra("module_pname");
        // A non-empty module name from the intent wins; a missing or empty one falls back to this
        // activity's own module pref set.
        if (modulePrefSetName == null || modulePrefSetName.length() == 0) {
            modulePrefSetName = getModulePrefSetName();
        }
        
        // Defaults to the first entry when the extra is absent.
        glossaryListItemIndex = intent.getIntExtra("glossary_list_item_index", 0);
        glossaryListItem = getSbdSettings().getListItemForModule(modulePrefSetName, glossaryListItemIndex);

        getHelper().setTextViewStyledText(R.id.title, glossaryListItem.title, "title_font", "title_font_color", "title_font_size");
        
        // Set up list items.
        listItems = glossaryListItem.getSubcategories();
		// For example, 3 subcategories give a 4-slot array whose slot 3 is null; the adapter gets
		// this padded array while listItems keeps only the 3 real items.
		SbdContentParserHandlerTipsGlossary.ListItem[] itemsWithExtra = new SbdContentParserHandlerTipsGlossary.ListItem[listItems.length + 1];
		System.arraycopy(listItems, 0, itemsWithExtra, 0, listItems.length);
		itemsWithExtra[listItems.length] = null;
        setListAdapter(new GlossaryActivity.ImageRowAdapter(this, itemsWithExtra));

        // Back Button
		ImageView imageView = (ImageView)findViewById(R.id.navigation_back_button);
		String resourceName = getHelper().getString("navigation_back_button", null);
		int resId = BaseApplication.getResourceFromDrawableName(resourceName, this);
		imageView.setImageResource(resId);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	((ImageView)v).setColorFilter(Color.argb(127,255,255,255),PorterDuff.Mode.MULTIPLY);
            	handleBackButton();
            }
        });

        // Set only when a specific entry should open straight away, on the first creation; a
        // screen recreated after a turn has it open already.
        final String subPage = getIntent().getStringExtra("sub_page_index2");
        if (subPage != null && savedInstanceState == null) {
            // Postpone starting the subpage until after we create this activity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(GlossarySubcategoryActivity.this, ItemDescriptionActivity.class);
                    intent.putExtra("module_pname", getModulePrefSetName());
                    intent.putExtra("glossary_list_item_index", glossaryListItemIndex);
                    // The extra must hold a decimal integer, because parseInt throws
                    // NumberFormatException on anything else, and that would happen inside this
                    // posted runnable.
                    intent.putExtra("item_index", Integer.parseInt(subPage));
                    // The count of real subcategories lets the detail screen decide whether its
                    // down button is enabled.
                    intent.putExtra("list_item_count", listItems.length);
                    startActivity(intent);
                }
            }, 100);
        }

    }

    @Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onListItemClick(ListView l, final View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The trailing null slot holds no subcategory and opens nothing.
		if (position >= listItems.length) return;

		// Tints the tapped row as press feedback; the same Drawable is cleared and set back 100 ms
		// after the detail screen has been started.
		final Drawable d = v.getBackground();
		d.setColorFilter(Color.argb(127,127,127,255),PorterDuff.Mode.MULTIPLY);
		v.setBackgroundDrawable(d);
			Intent intent = new Intent(this, ItemDescriptionActivity.class);
			intent.putExtra("module_pname", getModulePrefSetName());
			intent.putExtra("glossary_list_item_index", glossaryListItemIndex);
			intent.putExtra("item_index", position);
			intent.putExtra("list_item_count", listItems.length);
            startActivity(intent);

            new Handler().postDelayed(new Runnable() {
				public void run(){
				d.clearColorFilter();
				v.setBackgroundDrawable(d);
			}
		}, 100);
	}

	@Override
	public boolean handleBackButton() {
        // Closes without the default transition animation and reports the back press as handled.
        finishWithoutTransition();
		return true;
	}
	
	@Override
	public boolean showAds() {
		return true;
	}
	
}
