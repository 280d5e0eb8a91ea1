/*
 * Shows the current module's glossary categories, taken from the settings, and opens
 * GlossarySubcategoryActivity for a tapped row. onCreate reads listItems once, appends a null
 * spacer row and installs ImageRowAdapter. The adapter's getView picks a top, middle, bottom or
 * transparent background by position and fills the title, an optional phase subtitle and an asset
 * thumbnail. An intent carrying sub_page_index1 opens a subcategory directly and forwards
 * sub_page_index2.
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
import android.view.LayoutInflater;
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

public class GlossaryActivity extends ModuleListActivity {
	private static final String LOGTAG = GlossaryActivity.class.getSimpleName();
	/**
	 * Items without the trailing spacer; onListItemClick compares positions against its length.
	 */
	private SbdContentParserHandlerTipsGlossary.ListItem[] listItems =
			new SbdContentParserHandlerTipsGlossary.ListItem[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getIntent(), R.layout.module_main, "main_setting_name");
		BaseApplication.setCurrentActivity(this, getModulePrefSetName());

		BaseApplication.getInstance()
				.logPage(
						getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
						getSbdSettings().getString(getActivityPrefSet(), "channel", ""));

		getHelper().setTextViewStyledText(
				R.id.title,
				getSbdSettings().getString(getActivityPrefSet(), "title", "South Beach Diet"),
				"title_font", "title_font_color", "title_font_size");

		listItems = getSbdSettings().getListItemsForModule(getModulePrefSetName());
		// trailing null entry is rendered as an invisible spacer row
		SbdContentParserHandlerTipsGlossary.ListItem[] itemsWithExtra =
				new SbdContentParserHandlerTipsGlossary.ListItem[listItems.length + 1];
		System.arraycopy(listItems, 0, itemsWithExtra, 0, listItems.length);
		itemsWithExtra[listItems.length] = null;	
		setListAdapter(new ImageRowAdapter(this, itemsWithExtra));
		
		final String subPage = getIntent().getStringExtra("sub_page_index1");
		final String subPage2  = getIntent().getStringExtra("sub_page_index2");
		
		// When sub_page_index1 is present, GlossarySubcategoryActivity opens 100 ms after the
		// first creation; a screen recreated after a turn has it open already. The index arrives
		// as a String and is sent as an int, as onListItemClick sends the position under the same
		// key.
		if (subPage != null && savedInstanceState == null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(GlossaryActivity.this, GlossarySubcategoryActivity.class);
					intent.putExtra("module_pname", getModulePrefSetName());
					// Integer.parseInt throws NumberFormatException if the extra is not a decimal
					// integer.
					intent.putExtra("glossary_list_item_index",	Integer.parseInt(subPage));
					// The second index is forwarded unchanged as a String, and only when present.
					if (subPage2 != null) {
						intent.putExtra("sub_page_index2", subPage2);				
					}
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
		// The trailing spacer row holds no item and opens nothing.
		if (position >= listItems.length) return;
		// The row is darkened with a multiply filter as press feedback and restored 100 ms after
		// the subcategory screen is started.
		final Drawable d = v.getBackground();
		d.setColorFilter(Color.argb(127, 127, 127, 255), PorterDuff.Mode.MULTIPLY);
		v.setBackgroundDrawable(d);

	    Intent intent = new Intent(GlossaryActivity.this, GlossarySubcategoryActivity.class);
	    intent.putExtra("module_pname", getModulePrefSetName());
	    // The row position is the index into listItems, because the spacer is always the last row.
	    intent.putExtra("glossary_list_item_index",	position);
	    startActivity(intent);
		new Handler().postDelayed(new Runnable() {
			@Override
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

	public static class ImageRowAdapter extends ArrayAdapter<SbdContentParserHandlerTipsGlossary.ListItem> {
		final ListActivity context;
		final ActivityModuleHost activityModuleHost;

		ImageRowAdapter(ListActivity context, SbdContentParserHandlerTipsGlossary.ListItem[] items) {
			super(context, R.layout.list_row_image_title_subtitle, items);
			this.context = context;

			assert context instanceof ActivityModuleHost;
			activityModuleHost = (ActivityModuleHost) context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The item is null for the spacer row, so hasSubtitle stays false for it.
			final SbdContentParserHandlerTipsGlossary.ListItem item = (SbdContentParserHandlerTipsGlossary.ListItem) context.getListAdapter().getItem(position);

			boolean hasSubtitle = false;
		
				// Rows with a non-empty phase use the layout that has a subtitle; all others use
				// the title-only layout.
				if (item != null && item.phase != null && item.phase.length() > 0) {
					hasSubtitle = true;
				}

			boolean blankCell = false;
			LayoutInflater inflater = context.getLayoutInflater();
			View view = hasSubtitle 
						? inflater.inflate(R.layout.list_row_image_title_subtitle, null, false)
						: inflater.inflate(R.layout.list_row_image_title, null, false);

			// Unlike the forums adapter there is no single-row case: with one item the count is 2,
			// row 0 gets list_item_top and row 1 is the spacer.
			if (position == 0) {
				String resourceName = GlossaryActivity.getSbdSettings().getApplicationPrefSet().getString("list_item_top", null);
				int resId = BaseApplication.getResourceFromDrawableName(resourceName, this.getContext());
				view.setBackgroundResource(resId);

			} else if (position >= context.getListAdapter().getCount() - 2) {
				if (position == context.getListAdapter().getCount() - 2) {
					String resourceName = GlossaryActivity.getSbdSettings().getApplicationPrefSet().getString("list_item_bottom", null);
					int resId = BaseApplication.getResourceFromDrawableName(resourceName, this.getContext());
					view.setBackgroundResource(resId);

				} else {
					blankCell = true;
					view.setBackgroundColor(Color.TRANSPARENT);
				}

			} else {
				String resourceName = GlossaryActivity.getSbdSettings().getApplicationPrefSet().getString("list_item_middle", null);
				int resId = BaseApplication.getResourceFromDrawableName(resourceName, this.getContext());
				view.setBackgroundResource(resId);
			}
			// Any exception while filling a row hides that row and prints the trace instead of
			// failing the whole list.
			try {
				if (!blankCell) {
					TextColorTextView textView = (TextColorTextView) view.findViewById(R.id.item_title);
					SbdActivityHelper.setTextViewStyledText(activityModuleHost, textView, item.title, "list_title_font", "list_title_font_color", "list_title_font_size");
					
					if (hasSubtitle) {				
  					  TextColorTextView subtitleView = (TextColorTextView) view.findViewById(R.id.item_subtitle);   					  
					   SbdActivityHelper.setTextViewStyledText(activityModuleHost, subtitleView, item.phase, "list_subtitle_font", "list_subtitle_font_color", "list_subtitle_font_size");
				    }

					// A thumbnail that loads is shown; when loading yields null, the thumbnail
					// name is logged and the image view keeps its inflated content.
					Bitmap bitmap = SbdActivityHelper.getAssetContentBitmap(context, item.thumbnail);
					if (bitmap != null) {
						ImageView image = (ImageView) view.findViewById(R.id.item_thumbnail);
					    image.setImageBitmap(bitmap);						
					} else {
						Log.e(GlossaryActivity.LOGTAG, item.thumbnail);
					}

				} else {
					view.setVisibility(View.INVISIBLE);
				}

			} catch (Exception e) {
				view.setVisibility(View.INVISIBLE);
				e.printStackTrace();
			}

			return view;
		}
	}
}
