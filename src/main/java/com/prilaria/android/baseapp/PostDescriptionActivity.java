/*
 * Shows one forum thread as a list, loading it from the current topic's link in settings with a
 * FetchPostDescriptionTask. The task calls back into setResponse, which swaps in the parsed
 * messages and rebuilds the adapter. The fetch field is non-null only while a load is running, and
 * the pause and resume hooks use it to detach and reattach the listener. A reply button on a row
 * stores that message in settings and starts the reply screen for a result, and a RESULT_OK coming
 * back starts a fresh fetch.
 */
package com.prilaria.android.baseapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.prilaria.android.baseapp.helpers.FetchPostDescriptionTask;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdFeedParserHandlerPostDescription;
import com.prilaria.android.baseapp.helpers.SbdFeedParserHandlerPosts;
import com.prilaria.android.baseapp.helpers.TextColorTextView;
import com.prilaria.android.baseapp.templates.ModuleListActivity;
import com.prilaria.android.wtebaby.R;

/**
 * A forum topic and its replies, fetched from the topic's link. Each message has a reply button
 * that opens PostNewReplyActivity; a posted reply reloads the thread.
 */
public class PostDescriptionActivity extends ModuleListActivity implements FetchPostDescriptionTask.Listener {

	/**
	 * Dialog id for showDialog and onCreateDialog; it shares the value 0 with REQUEST_POST_REPLY,
	 * which is harmless because dialog ids and request codes are matched in separate callbacks.
	 */
	private static final int DIALOG_NETWORK_ERROR = 0;

	private static final int REQUEST_POST_REPLY = 0;

	private SbdFeedParserHandlerPosts.Entry postEntry;
	private String postTitle;
	private FetchPostDescriptionTask fetch;
	/**
	 * Starts empty rather than null, so the adapter set in onCreate shows an empty list until the
	 * first response arrives.
	 */
	private SbdFeedParserHandlerPostDescription.Entry[] listItems = new SbdFeedParserHandlerPostDescription.Entry[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getIntent(), R.layout.post_description, "description_setting_name");

		BaseApplication.setCurrentSubActivity(this);
		BaseApplication.getInstance().logPage(
				getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
				getSbdSettings().getString(getActivityPrefSet(), "channel", ""));

		// The topic whose link is fetched here, and also passed on as post_link when replying.
		postEntry = getSbdSettings().getCurrentPostEntry();
		// Kept in a field because each reply intent passes it back on under the same extra name.
		postTitle = getIntent().getStringExtra("glossary_list_item_title");
		getHelper().setTextViewStyledText(R.id.title, postTitle, "title_font", "title_font_color", "title_font_size");

		ImageView backButton = (ImageView) findViewById(R.id.navigation_back_button);
		backButton.setImageResource(BaseApplication.getResourceFromDrawableName(getHelper().getString("navigation_back_button", null), this));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((ImageView) v).setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
				handleBackButton();
			}
		});

		// The adapter is set before fetching so the list is already bound to the empty array while
		// the request runs.
		setListAdapter(new PostRowAdapter());
		startThreadFetch();
	}

	/**
	 * Each call replaces fetch, so after a reply the new load is the one that pause and resume
	 * attach to.
	 */
	private void startThreadFetch() {
		fetch = new FetchPostDescriptionTask(this);
		fetch.execute(postEntry.getLink());
	}

	@Override
	public void setResponse(FetchPostDescriptionTask.Response response) {
		// Cleared first so that onPause and onResume stop touching a task that has finished.
		fetch = null;
		// On error the previous listItems are kept, so a failed reload after a reply leaves the
		// old thread on screen with the dialog over it.
		if (response.error) {
			showDialog(DIALOG_NETWORK_ERROR);
		} else {
			listItems = response.listItems;
			// A new adapter is needed because ArrayAdapter was built over the old array reference,
			// and assigning listItems does not change it.
			setListAdapter(new PostRowAdapter());
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_NETWORK_ERROR) {
			return new AlertDialog.Builder(this)
					.setMessage("Network Status - This feature requires a wifi or wireless connection to the internet.")
					.setPositiveButton("OK", null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the reply screen reloads; a cancelled reply or any other request
		// goes to the superclass.
		if (requestCode == REQUEST_POST_REPLY && resultCode == RESULT_OK) {
			startThreadFetch();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// While paused the task has no listener; onResume puts this activity back only if fetch is
		// still non-null, which means setResponse has not yet run.
		if (fetch != null)
			fetch.setListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (fetch != null)
			fetch.setListener(this);
	}

	@Override
	public boolean handleBackButton() {
		finishWithoutTransition();
		return true;
	}

	@Override
	public boolean showAds() {
		return true;
	}

	/**
	 * One row a message: author, reply button, date and number over the message's content.
	 */
	private class PostRowAdapter extends ArrayAdapter<SbdFeedParserHandlerPostDescription.Entry> {

		PostRowAdapter() {
			super(PostDescriptionActivity.this, R.layout.post, listItems);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final SbdFeedParserHandlerPostDescription.Entry item = getItem(position);
			// A fresh row is inflated on every call and convertView is ignored, so each bind
			// restyles a new view from the settings keys.
			View view = getLayoutInflater().inflate(R.layout.post, null, false);

			view.findViewById(R.id.post_header).setBackgroundResource(
					BaseApplication.getResourceFromDrawableName(getHelper().getString("post_header_background", null), getContext()));

			SbdActivityHelper.setTextViewStyledText(PostDescriptionActivity.this, (TextColorTextView) view.findViewById(R.id.author),
					getString(R.string.post_author_from) + item.getAuthor(), "post_author_font", "post_author_font_color", "post_author_font_size");
			SbdActivityHelper.setTextViewStyledText(PostDescriptionActivity.this, (TextColorTextView) view.findViewById(R.id.post_date),
					SbdActivityHelper.feedToDisplayDate(item.getPubDate()), "post_date_font", "post_date_font_color", "post_date_font_size");
			SbdActivityHelper.setTextViewStyledText(PostDescriptionActivity.this, (TextColorTextView) view.findViewById(R.id.post_number),
					getString(R.string.post_number_prefix) + (position + 1), "post_number_font", "post_number_font_color", "post_number_font_size");
			SbdActivityHelper.setTextViewStyledText(PostDescriptionActivity.this, (TextColorTextView) view.findViewById(R.id.post_description),
					Html.fromHtml(item.getDescription() == null ? "" : item.getDescription()), "post_description_font", "post_description_font_color", "post_description_font_size");

			ImageView replyButton = (ImageView) view.findViewById(R.id.reply_button);
			replyButton.setImageResource(BaseApplication.getResourceFromDrawableName(getHelper().getString("reply_button", null), getContext()));
			replyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The replied-to message is stored in settings as well as passed through the
					// extras below.
					getSbdSettings().setCurrentPostDescriptionEntry(item);
					Intent intent = new Intent(PostDescriptionActivity.this, PostNewReplyActivity.class);
					intent.putExtra("module_pname", getModulePrefSetName());
					intent.putExtra("post_author", item.getAuthor());
					intent.putExtra("post_link", postEntry.getLink());
					intent.putExtra("post_message_id", item.getMessageId());
					intent.putExtra("post_creator", item.getCreator());
					intent.putExtra("reply_to", item.getCreator());
					intent.putExtra("glossary_list_item_title", postTitle);
					// The row's 0-based position, so the first message is sent as 0 even though it
					// is shown as number 1.
					intent.putExtra("item_index", position);
					startActivityForResult(intent, REQUEST_POST_REPLY);
				}
			});
			return view;
		}
	}
}
