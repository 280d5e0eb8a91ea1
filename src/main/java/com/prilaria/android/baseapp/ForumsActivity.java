/*
 * Shows a list of forums fetched over the network and opens the posts of a tapped forum. onCreate
 * either reattaches a FetchForumsListTask kept across a configuration change or starts a new one,
 * using a link chosen by the is_testing setting. The task reports back through setResponse, which
 * fills listItems, appends a null spacer row and installs a fresh ImageRowAdapter. The fetch field
 * is shared state: it is set before the task runs and cleared once its result is handled. Its
 * listener is detached in onPause and onRetainNonConfigurationInstance and reattached in onResume,
 * which also shows an Unpublished Posts button when the database holds drafts.
 */
package com.prilaria.android.baseapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prilaria.android.baseapp.helpers.FetchForumsListTask;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdFeedParserHandlerForums;
import com.prilaria.android.baseapp.helpers.TextColorTextView;
import com.prilaria.android.baseapp.templates.ActivityModuleHost;
import com.prilaria.android.baseapp.templates.ModuleListActivity;
import com.prilaria.android.wtebaby.R;

import java.util.ArrayList;
import java.util.Map;

public class ForumsActivity extends ModuleListActivity implements
		FetchForumsListTask.Listener {
	private static final String LOGTAG = ForumsActivity.class.getSimpleName();
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the network error alert.
	 */
	private static final int DIALOG_NETWORK_ERROR = 0;
	/**
	 * The running fetch, or null once setResponse has handled its result; the delayed
	 * progress-dialog runnable and the lifecycle methods all check it for null before acting.
	 */
	private FetchForumsListTask fetch;
	/**
	 * True only after the delayed runnable has shown dialog, so setResponse dismisses dialog only
	 * when it really exists.
	 */
	private boolean showingDialog;
	private ProgressDialog dialog;
	/**
	 * Entries shown in the list, without the trailing spacer; it starts empty so the bounds check
	 * in onListItemClick works before any result arrives.
	 */
	private SbdFeedParserHandlerForums.Entry[] listItems = new SbdFeedParserHandlerForums.Entry[0];
	private View mUnpublishedButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getIntent(), R.layout.module_main,
				"main_setting_name");
		BaseApplication.setCurrentActivity(this, getModulePrefSetName());
		BaseApplication.getInstance().logPage(
				getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
				getSbdSettings().getString(getActivityPrefSet(), "channel", ""));

		// Returns the task handed out by onRetainNonConfigurationInstance before a configuration
		// change, or null on a first start, in which case startForumsListFetch starts a new fetch.
		Object retainedFetch = getLastNonConfigurationInstance();
		startForumsListFetch((FetchForumsListTask) retainedFetch);
		getHelper().setTextViewStyledText(
				R.id.title,
				getSbdSettings().getString(getActivityPrefSet(),
						"title", "South Beach Diet"), "title_font",
				"title_font_color", "title_font_size");
		// Installs an adapter over the still empty listItems so the list exists before the fetch
		// answers; setResponse replaces this adapter.
		setListAdapter(new ImageRowAdapter(this, listItems));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Only the network error id builds a dialog here; every other id is left to the base
		// class.
		switch (id) {
		case DIALOG_NETWORK_ERROR:
			dialog = new AlertDialog.Builder(this)
					.setMessage(
							"Network Status - This feature requires a wifi or wireless connection to the internet.")
					.setPositiveButton("OK", null).create();
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private void startForumsListFetch(FetchForumsListTask fetch) {
		// The progress dialog appears after 200 ms, and only while the fetch is still running and
		// this screen was not replaced by a turn; setResponse dismisses it if it was shown.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (ForumsActivity.this.fetch == null || isDestroyed())
					return;
				dialog = new ProgressDialog(ForumsActivity.this);
				dialog.setIndeterminate(true);
				dialog.show();
				showingDialog = true;
			}
		}, 200);

		// A task that survived a configuration change is reattached so its result reaches this new
		// instance instead of the replaced one.
		if (fetch != null) {
			this.fetch = fetch;
			fetch.setListener(this);

		} else {
			// The is_testing setting picks between the test and live forum feed links; when the
			// setting is absent the live link is used.
			boolean isTesting = getHelper().getBoolean("is_testing", false);
			String link = isTesting ? getHelper().getString("test_forums_data_link", "")
					: getHelper().getString("forums_data_link", "");

			// The field is assigned before execute, so the delayed progress runnable sees a
			// running fetch.
			this.fetch = new FetchForumsListTask(this);
			this.fetch.execute(new String[] {link});
		}
	}

	@Override
	public void setResponse(FetchForumsListTask.Response response) {
		if (showingDialog) {
			dialog.dismiss();
			showingDialog = false;
		}

		// A null response or one flagged as an error gets a single "No forums found." placeholder
		// row and the network error alert.
		if ((response == null) || response.error) {
			if (response != null) {
				// Logs the error flag, a leading part of the raw response and the parsed list for
				// diagnosis.
				Log.w(LOGTAG,
						"listener reponse error=" + response.error + " response="
								+ String.valueOf(response.rawResponse).substring(0, Math.min(500,(response.rawResponse != null ? Math.max(0, response.rawResponse.length() - 1) : 3))) + "... listItems="
								+ response.listItems);
			}
			listItems = new SbdFeedParserHandlerForums.Entry[1];
			SbdFeedParserHandlerForums.Entry entry = new SbdFeedParserHandlerForums.Entry();
			entry.setTitle("No forums found.");
			listItems[0] = entry;
			showDialog(DIALOG_NETWORK_ERROR);

			showDialog(DIALOG_NETWORK_ERROR);

		} else {
			Log.i(LOGTAG,
					"listener reponse error=" + response.error + " response="
							+ String.valueOf(response.rawResponse).substring(0, Math.min(500,(response.rawResponse != null ? Math.max(0, response.rawResponse.length() - 1) : 3))) + "... listItems="
							+ response.listItems);

			// A successful response with a list replaces listItems; with a null list, listItems
			// keeps its previous value. An empty list is swapped for the placeholder row and still
			// raises the network alert.
			if (!response.error && (response.listItems != null)) {
				listItems = response.listItems;
				if (listItems.length == 0) {
					listItems = new SbdFeedParserHandlerForums.Entry[1];
					SbdFeedParserHandlerForums.Entry entry = new SbdFeedParserHandlerForums.Entry();
					entry.setTitle("No forums found.");
					listItems[0] = entry;
					showDialog(DIALOG_NETWORK_ERROR);
				}
			}
		}

		// trailing null entry is rendered as an invisible spacer row
		SbdFeedParserHandlerForums.Entry[] itemsWithExtra = new SbdFeedParserHandlerForums.Entry[listItems.length + 1];
		// For 3 entries the copy fills indices 0 to 2 and index 3 stays null, giving the adapter a
		// count of 4.
		System.arraycopy(listItems, 0, itemsWithExtra, 0, listItems.length);
		itemsWithExtra[listItems.length] = null;	
		setListAdapter(new ImageRowAdapter(this, itemsWithExtra));

		// Clearing fetch marks the work as done, so a progress runnable still pending shows
		// nothing and the lifecycle methods stop touching the finished task.
		fetch = null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The outgoing instance detaches itself so the task cannot call it; the returned task
		// reaches the new instance through getLastNonConfigurationInstance in onCreate.
		if (fetch != null)
			fetch.setListener(null);
		return fetch;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener stays detached while the screen is paused; onResume reattaches it.
		if (fetch != null)
			fetch.setListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		BaseApplication.getInstance()
				.logPage(getModulePrefSet().getString("omniture", ""),
						getModulePrefSet().getString("channel", ""));
		if (fetch != null)
			fetch.setListener(this);

		// Drafts are reloaded on every resume so the button appears or hides as the stored drafts
		// change.
		final ArrayList<Map<String, Object>> drafts = BaseApplication
				.getInstance().getSbdDatabase().getDrafts(-1);
		
		mUnpublishedButton = findViewById(R.id.unpublished_posts);
		// With drafts, the button copies the list's margins except for a fixed top margin of 20,
		// takes the list_item_single background and gets a styled title; without drafts it is
		// hidden.
		if (drafts.size() > 0) {
			ViewGroup listView = (ViewGroup) findViewById(android.R.id.list);
			LinearLayout.LayoutParams listViewParams = (LinearLayout.LayoutParams) listView
					.getLayoutParams();
			View v = mUnpublishedButton.findViewById(R.id.item_title);
			v.setPadding(0, 0, 0, 0);

			String resourceName = getSbdSettings().getApplicationPrefSet()
					.getString("list_item_single", null);
			int resId = BaseApplication.getResourceFromDrawableName(resourceName,
					this);
			mUnpublishedButton.setBackgroundResource(resId);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (listView != null) {
				params.setMargins(listViewParams.leftMargin,
						listViewParams.topMargin, listViewParams.rightMargin,
						listViewParams.bottomMargin);
			}
			params.topMargin = 20;
			mUnpublishedButton.setLayoutParams(params);

			// The click listener checks only the first draft's type: types 0 and 1 open
			// DraftsActivity, any other type gives only the press tint.
			final Map<String, Object> draft = drafts.get(0);
			mUnpublishedButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The background is darkened with a multiply filter as press feedback and
					// restored 100 ms later.
					final Drawable d = v.getBackground();
					d.setColorFilter(Color.argb(127, 127, 127, 255),
							PorterDuff.Mode.MULTIPLY);
					v.setBackgroundDrawable(d);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							d.clearColorFilter();
							v.setBackgroundDrawable(d);
						}
					}, 100);

					if ((Integer) draft.get("type") == 0
							|| (Integer) draft.get("type") == 1) {
						Intent draftsIntent = new Intent(ForumsActivity.this,
								DraftsActivity.class);
						draftsIntent.putExtra("module_pname",
								getModulePrefSetName());			
						startActivity(draftsIntent);
					}
				}
			});

			setupListItemView(mUnpublishedButton, "Unpublished Posts", this);
			TextColorTextView textView = (TextColorTextView) mUnpublishedButton
					.findViewById(R.id.item_title);
			// Sets a top and bottom padding of 6 while keeping the side padding that the title
			// styling left.
			textView.setPadding(textView.getPaddingLeft(), 6,
					textView.getPaddingRight(), 6);

			mUnpublishedButton.setVisibility(View.VISIBLE);
		} else if (mUnpublishedButton != null) {
			mUnpublishedButton.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onListItemClick(ListView l, final View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The trailing spacer row and the placeholder row from a failed or empty fetch open nothing.
		// The title match ignores case.
		if (position >= listItems.length || listItems[position].getTitle().equalsIgnoreCase("No forums found.")) return;
		
		// The row is tinted before PostsActivity starts and the tint is cleared 100 ms later.
		final Drawable d = v.getBackground();
		d.setColorFilter(Color.argb(127, 127, 127, 255),
				PorterDuff.Mode.MULTIPLY);
		v.setBackgroundDrawable(d);

		// The tapped entry is stored in the shared settings and its position is sent with the
		// intent as glossary_list_item_index.
		getSbdSettings().setCurrentForumEntry(listItems[position]);
		Intent intent = new Intent(this, PostsActivity.class);
		intent.putExtra("module_pname", getModulePrefSetName());
		intent.putExtra("glossary_list_item_index", position);
		startActivity(intent);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				d.clearColorFilter();
				v.setBackgroundDrawable(d);
			}
		}, 100);
	}

	/**
	 * Hides the row image and styles the title with the list_title font settings; used both by
	 * adapter rows and by the Unpublished Posts button.
	 */
	private static void setupListItemView(View view, String title,
			ActivityModuleHost activityModuleHost) {
		TextColorTextView textView = (TextColorTextView) view
				.findViewById(R.id.item_title);
		View imageView = view
				.findViewById(R.id.item_image);
		imageView.setVisibility(View.GONE);

		SbdActivityHelper.setTextViewStyledText(activityModuleHost, textView,
				title, "list_title_font", "list_title_font_color",
				"list_title_font_size");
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
	 * Builds each forum row with a background that depends on its place in the list, so the rows
	 * form one grouped block followed by an invisible spacer.
	 */
	public static class ImageRowAdapter extends
			ArrayAdapter<SbdFeedParserHandlerForums.Entry> {
		final ListActivity context;
		final ActivityModuleHost activityModuleHost;


		/**
		 * The context must also be an ActivityModuleHost, since the cast below requires it for the
		 * styling calls.
		 */
		ImageRowAdapter(ListActivity context,
				SbdFeedParserHandlerForums.Entry[] items) {
			super(context, R.layout.list_row_title_image, items);
			this.context = context;

			assert context instanceof ActivityModuleHost;
			activityModuleHost = (ActivityModuleHost) context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The item is read through the activity's current adapter, which is this adapter once
			// setListAdapter has installed it; it is null for the spacer row.
			final SbdFeedParserHandlerForums.Entry item = (SbdFeedParserHandlerForums.Entry) context.getListAdapter()
					.getItem(position);

			boolean blankCell = false;
			// A new row view is inflated for every position.
			View view = context.getLayoutInflater().inflate(
					R.layout.list_row_title_image, null, false);		

			// The count includes the trailing null spacer row. With 3 entries the count is 4, so
			// row 0 gets list_item_top, row 1 list_item_middle, row 2 list_item_bottom, and row 3
			// is the invisible spacer. A count of 2 means row 0 is alone, and it uses
			// list_item_single.
			if ((position == 0) && (context.getListAdapter().getCount() == 2)) {
				String resourceName = ForumsActivity.getSbdSettings().getApplicationPrefSet()
						.getString("list_item_single", null);
				int resId = BaseApplication.getResourceFromDrawableName(resourceName,
						this.getContext());
				view.setBackgroundResource(resId);

			} else if (position == 0) {
				String resourceName = ForumsActivity.getSbdSettings().getApplicationPrefSet()
						.getString("list_item_top", null);
				int resId = BaseApplication.getResourceFromDrawableName(resourceName,
						this.getContext());
				view.setBackgroundResource(resId);

			} else if (position >= context.getListAdapter().getCount() - 2) {
				if (position == context.getListAdapter().getCount() - 2) {
					String resourceName = ForumsActivity.getSbdSettings().getApplicationPrefSet()
							.getString("list_item_bottom", null);
					int resId = BaseApplication.getResourceFromDrawableName(
							resourceName, this.getContext());
					view.setBackgroundResource(resId);

				} else {
					blankCell = true;
					view.setBackgroundColor(Color.TRANSPARENT);
				}

			} else {
				String resourceName = ForumsActivity.getSbdSettings().getApplicationPrefSet()
						.getString("list_item_middle", null);
				int resId = BaseApplication.getResourceFromDrawableName(resourceName,
						this.getContext());
				view.setBackgroundResource(resId);
			}

			if (blankCell) {
				view.setVisibility(View.INVISIBLE);
			} else {
				setupListItemView(view, item.getTitle(), activityModuleHost);
			}

			return (view);
		}
	}
}
