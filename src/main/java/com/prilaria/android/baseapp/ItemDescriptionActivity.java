/*
 * Shows one tip or glossary subcategory entry, with its title, body text, optional image and a
 * link, and lets the user step to the previous or next entry. The module's "Type" setting picks
 * the source: Tips take the item straight from the module list at item_index, and Glossary takes
 * the item_index-th subcategory of the entry at glossary_list_item_index. All view setup runs
 * inside onResume but only once, guarded by firstLaunch, so returning to the screen does not
 * rebuild it. The up and down buttons start a fresh instance with the neighbouring index and the
 * same extras, then finish this one.
 */
package com.prilaria.android.baseapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prilaria.android.baseapp.helpers.MultiversionAndroid;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdContentParserHandlerTipsGlossary;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.wtebaby.R;

public class ItemDescriptionActivity extends ModuleActivity {
	/**
	 * Tag for this class's error logs; the verbose logs use BaseApplication.LOGTAG instead.
	 */
	private static final String LOGTAG = ItemDescriptionActivity.class.getSimpleName();

	/**
	 * Put in front of a tip's date to form the screen title.
	 */
	private static final String TIPS_TITLE_PREFIX = "Tip for ";

	/**
	 * The entry being shown, filled in onResume by whichever type branch matches.
	 */
	private SbdContentParserHandlerTipsGlossary.ListItem item;
	private String type;
	private int itemIndex;
	private SbdContentParserHandlerTipsGlossary.ListItem glossaryListItem;
	private int glossaryListItemIndex;
	
	/**
	 * Cleared at the end of the first onResume; later resumes skip all setup, so the views and
	 * listeners built then stay as they are.
	 */
	boolean firstLaunch = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Only inflates the layout here; the content is bound later, in onResume.
		super.onCreate(savedInstanceState, intent, R.layout.module_description, "description_setting_name");

				BaseApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),getSbdSettings().getString(getActivityPrefSet(), "channel", ""));
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (firstLaunch) {
			
		final Intent intent = getIntent();
		type = getModulePrefSet().getString("Type", "");
		itemIndex = intent.getIntExtra("item_index", SbdActivityHelper.DEFAULT_ITEM_INDEX);
		// Defaults to itemIndex when absent, so the down button ends up disabled; for example,
		// item_index 2 with no count gives count 2, and 2 < 1 is false.
		final int count = intent.getIntExtra("list_item_count", itemIndex);
		glossaryListItemIndex = intent.getIntExtra("glossary_list_item_index", 0);
		// The match ignores case, so "tips" or "TIPS" also select this branch; any value other
		// than the two types throws below.
		if (type.equalsIgnoreCase("Tips")) {
			item = getSbdSettings().getListItemForModule(getModulePrefSetName(), itemIndex);
			// Tips use the item's date as the title with the date font settings, while Glossary
			// uses the parent entry's title with the category font settings.
			getHelper().setTextViewStyledText(R.id.title, TIPS_TITLE_PREFIX + item.date, "date_font", "date_font_color", "date_font_size");
		} else if (type.equalsIgnoreCase("Glossary")) {
			glossaryListItem = getSbdSettings().getListItemForModule(getModulePrefSetName(), glossaryListItemIndex);
			Log.v(BaseApplication.LOGTAG, String.format("modulePrefSet: %s, glossaryListItemIndex: %d, itemIndex: %d, count: %d",
					getModulePrefSetName(), glossaryListItemIndex, itemIndex, count));
			SbdContentParserHandlerTipsGlossary.ListItem[] subcategories = glossaryListItem.getSubcategories();
			assert(itemIndex < subcategories.length);
			
			try
			{
			item = subcategories[itemIndex];
			}
			catch(ArrayIndexOutOfBoundsException exception)
            {
                Log.e(LOGTAG, getModulePrefSetName()+ " " + glossaryListItemIndex + " " + itemIndex);
            }
			
			getHelper().setTextViewStyledText(R.id.title, glossaryListItem.title, "category_font", "category_font_color", "category_font_size");
		} else {
			// An unknown Type stops setup, with the type string as the message.
			throw new IllegalArgumentException(type);
		}
		
		getHelper().setTextViewStyledText(R.id.item_title, item.title, "title_font", "title_font_color", "title_font_size");
		getHelper().setTextViewStyledText(R.id.item_copy, item.copy, "text_font", "text_font_color", "text_font_size");

		// A null bitmap leaves the image view as it is and logs the asset name instead.
		Bitmap bitmap = getHelper().getAssetContentBitmap(item.image);
		if (bitmap != null) {
		    ImageView image = (ImageView)findViewById(R.id.item_image);
		    image.setBackgroundColor(Color.WHITE);
		    // A 3-pixel padding over a white background frames the stretched image in white.
		    image.setPadding(3, 3, 3, 3);
		    image.setImageBitmap(bitmap);
		    image.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
		    Log.e(LOGTAG, item.image);
		}

		TextView textView = (TextView)findViewById(R.id.item_linktext);

		textView.setPadding(0, 20, 0, 0);
	    // LinkMovementMethod makes link spans in the styled text clickable, and the listener below
	    // also opens linkurl in whatever app handles ACTION_VIEW for that URI.
	    textView.setMovementMethod(LinkMovementMethod.getInstance());
		getHelper().setTextViewStyledText(R.id.item_linktext, item.linktext,
				"link_font", "link_font_color", "link_font_size");
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.linkurl));
    			startActivity(browserIntent);
            }
	    });

        ScrollView scrollView = (ScrollView)findViewById(R.id.item_scrollview);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);

        // Back Button
		String modulePrefSetName = getModulePrefSetName();
		Log.v(BaseApplication.LOGTAG, String.format("Module name: %s", modulePrefSetName));
        // The button images come from the module's description pref set, while the strip
        // background at the end comes from the helper's settings.
        SharedPreferences myPrefs = getSbdSettings().getModulePrefSet(modulePrefSetName, "description_setting_name");
		ImageView imageView = (ImageView)findViewById(R.id.navigation_back_button);
		String resourceName;
		int resId;
		resourceName = myPrefs.getString("navigation_back_button", null);
		resId = BaseApplication.getResourceFromDrawableName(resourceName, this);
		imageView.setImageResource(resId);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	((ImageView)v).setColorFilter(Color.argb(127,255,255,255),PorterDuff.Mode.MULTIPLY);
            	handleBackButton();
            }
        });

        // Up Button
        imageView = (ImageView)findViewById(R.id.option_up_button);
		resourceName = myPrefs.getString("up_navigation_button", null);
		resId = BaseApplication.getResourceFromDrawableName(resourceName, this);
		imageView.setImageResource(resId);
		// Index 0 has no predecessor, so the up button gets no listener and is disabled.
		if (itemIndex > 0) {
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((ImageView)v).setColorFilter(Color.argb(127,255,255,255),PorterDuff.Mode.MULTIPLY);
					Intent intent = new Intent(ItemDescriptionActivity.this, ItemDescriptionActivity.class);
					intent.putExtra("module_pname", getModulePrefSetName());
					// Passes the same count and glossary index so the new screen sees the same
					// list; for example, index 3 opens index 2.
					intent.putExtra("item_index", itemIndex-1);
					intent.putExtra("list_item_count", count);
					intent.putExtra("glossary_list_item_index", glossaryListItemIndex);
					startActivity(intent);
					// Finishing after the start keeps the stepping from stacking up instances; the
					// 0,0 transition then suppresses the animation for the swap.
					finishWithoutTransition();
					MultiversionAndroid.getInstance().activityOverridePendingTransition(ItemDescriptionActivity.this, 0, 0);
				}
			});
		} else {
			imageView.setEnabled(false);
		}

        // Down Button
        imageView = (ImageView)findViewById(R.id.option_down_button);
		resourceName = myPrefs.getString("down_navigation_button", null);
		resId = BaseApplication.getResourceFromDrawableName(resourceName, this);
		imageView.setImageResource(resId);
        // With count 5, indices 0 to 3 get a working down button and index 4, the last one, does
        // not.
        if (itemIndex < count-1) {
    		imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	((ImageView)v).setColorFilter(Color.argb(127,255,255,255),PorterDuff.Mode.MULTIPLY);
        			Intent intent = new Intent(ItemDescriptionActivity.this, ItemDescriptionActivity.class);
        			intent.putExtra("module_pname", getModulePrefSetName());
        			intent.putExtra("item_index", itemIndex+1);
        			intent.putExtra("list_item_count", count);
        			intent.putExtra("glossary_list_item_index", glossaryListItemIndex);
        			startActivity(intent);
        			finishWithoutTransition();
        			MultiversionAndroid.getInstance().activityOverridePendingTransition(ItemDescriptionActivity.this, 0, 0);
                }
            });
        } else {
            imageView.setEnabled(false);
        }

		resourceName = getHelper().getString("option_buttons_background", null);
		resId = BaseApplication.getResourceFromDrawableName(resourceName, this);
		getHelper().setViewBackground(R.id.option_buttons_background, resId);

		firstLaunch = false;
		}
	}

	@Override
	public boolean handleBackButton() {
        // Closes without the default transition and reports the back press as handled.
        finishWithoutTransition();
		return true;
	}
	
	@Override
	public boolean showAds() {
		return true;
	}
}
