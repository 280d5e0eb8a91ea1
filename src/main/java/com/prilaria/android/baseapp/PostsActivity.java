/*
 * Shows one forum's posts as a paged list, fetched in the background by FetchPostsListTask, which
 * reports back through setResponse. onCreate starts the first fetch, or reattaches a task retained
 * across a configuration change. Each response is appended to listItems and bound through a new
 * ImageRowAdapter, whose extra trailing slot becomes a "more" button that advances pageNumber and
 * fetches the next page. The fetch field is non-null only while a request is pending, and both the
 * delayed progress dialog and the retain hook depend on it. Header buttons go back, open a
 * new-post screen whose success reloads page one, and log in or confirm logout.
 */
package com.prilaria.android.baseapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.prilaria.android.baseapp.helpers.FetchPostsListTask;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdFeedParserHandlerForums;
import com.prilaria.android.baseapp.helpers.SbdFeedParserHandlerPosts;
import com.prilaria.android.baseapp.helpers.SbdSettings;
import com.prilaria.android.baseapp.helpers.TextColorTextView;
import com.prilaria.android.baseapp.templates.ActivityModuleHost;
import com.prilaria.android.baseapp.templates.ModuleListActivity;
import com.prilaria.android.wtebaby.R;

/**
 * Implements the task's Listener so that setResponse receives each page of results.
 */
public class PostsActivity extends ModuleListActivity implements FetchPostsListTask.Listener {
	private static final String LOGTAG = PostsActivity.class.getSimpleName();

	/** dialog ids */
	private static final int DIALOG_NETWORK_ERROR = 0;
	/**
	 * Used for non-network failures and for a null response; onCreateDialog gives it the same
	 * connection message as DIALOG_NETWORK_ERROR because both cases share one branch.
	 */
	private static final int DIALOG_ERROR = 1;
	private static final int DIALOG_LOGOUT_VERIFY = 2;
	
	//Request Codes
	private static final int REQUEST_POST_NEW = 0;

	/**
	 * Progress spinner created by the delayed runnable in startPostsListFetch; dismissing it is
	 * valid only while showingDialog is true.
	 */
	private ProgressDialog dialog;

	/**
	 * The in-flight fetch: set in startPostsListFetch and cleared in setResponse, so null means no
	 * request is pending.
	 */
	private FetchPostsListTask fetch;

	/**
	 * Every post loaded so far across pages, starting empty. setResponse replaces it with a longer
	 * array rather than growing it in place, and onActivityResult resets it to empty.
	 */
	private SbdFeedParserHandlerPosts.Entry[] listItems = new SbdFeedParserHandlerPosts.Entry[0];
	protected SharedPreferences myPrefs;

	/**
	 * Read from the launching intent with a default from SbdActivityHelper, and forwarded to the
	 * new-post and login screens.
	 */
	private int itemIndex;

	private SbdSettings settings;
	private ImageView loginButton;
	
	/**
	 * Folder data from the latest successful response, sent as extras when composing a new post;
	 * null until the first page arrives.
	 */
	private String folderids;
	private String foldernames;
	private String folderdisplaynames;
	
	/**
	 * Set only when the delayed runnable has actually shown the progress dialog, so setResponse
	 * never dismisses a dialog that was never created.
	 */
	private boolean showingDialog;
	/**
	 * Refreshed from settings on every fetch; its posts link is the base URL for each page.
	 */
	private SbdFeedParserHandlerForums.Entry forumEntry;
	/**
	 * Last page requested, one-based; the more button advances it and a successful new post resets
	 * it to 1.
	 */
	protected int pageNumber=1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getIntent(), R.layout.forum_list, "list_setting_name");

		BaseApplication.setCurrentSubActivity(this);
		
		//Omniture
		BaseApplication.getInstance().logPage(
				getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
				getSbdSettings().getString(getActivityPrefSet(), "channel", "")
		);
		
		Intent i = getIntent();

		// A non-null value is the task handed over by onRetainNonConfigurationInstance of the
		// previous instance, which lets a pending request finish instead of starting over.
		Object retainedFetch = getLastNonConfigurationInstance();

		// Page number 0 adds no page query, so the first request uses the bare posts link.
		startPostsListFetch((FetchPostsListTask) retainedFetch, 0);

		itemIndex = i.getIntExtra("item_index", SbdActivityHelper.DEFAULT_ITEM_INDEX);

		settings = getSbdSettings();

		// listItems is still the empty array here; results arrive later and are bound with a fresh
		// adapter in setResponse.
		setListAdapter(new ImageRowAdapter(PostsActivity.this, listItems));

		myPrefs = getActivityPrefSet();

		// Back Button 
		ImageView backButton = (ImageView) findViewById(R.id.navigation_back_button);
		String backButtonName = myPrefs.getString("navigation_back_button", null);
		int backButtonDrawableId = BaseApplication.getResourceFromDrawableName(backButtonName, this);
		backButton.setImageResource(backButtonDrawableId);
		// The dimming tint is left in place here, as handleBackButton finishes the screen.
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				((ImageView) v).setColorFilter(Color.argb(127, 255, 255, 255),
						PorterDuff.Mode.MULTIPLY);

				handleBackButton();

			}

		});
		
		// Post Button 
		ImageView postButton = (ImageView) findViewById(R.id.post_new_topic_button);
		String postButtonName = myPrefs.getString("post_new_topic_button", null);
		int postButtonDrawableId = BaseApplication.getResourceFromDrawableName(postButtonName, this);
		postButton.setImageResource(postButtonDrawableId);
		postButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v) {
				((ImageView) v).setColorFilter(Color.argb(127, 255, 255, 255),
				PorterDuff.Mode.MULTIPLY);

				// The new post uses the folder fields from the last response; if no page has
				// loaded yet they are sent as null.
				final Intent i = new Intent(PostsActivity.this, PostNewActivity.class);
				i.putExtra("module_pname", getModulePrefSetName());
				i.putExtra("item_index", itemIndex);
				
				i.putExtra("FolderIds", folderids);
				i.putExtra("FolderNames", foldernames);
				i.putExtra("FolderDisplayNames", folderdisplaynames);

				forumEntry.getForumPostsLink();

				// The outcome returns to onActivityResult under REQUEST_POST_NEW.
				startActivityForResult(i, REQUEST_POST_NEW);

				// Clears the pressed tint after 100 ms, giving brief visual feedback.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						((ImageView) v).clearColorFilter();
					}
				}, 100);

			}

		});

		loginButton = (ImageView) findViewById(R.id.login_button);
		String loginButtonName = myPrefs.getString("login_button", null);
		int loginButtonDrawableId = BaseApplication.getResourceFromDrawableName(loginButtonName, this);
		loginButton.setImageResource(loginButtonDrawableId);
		loginButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v) {
				((ImageView) v).setColorFilter(Color.argb(127, 255, 255, 255),
				PorterDuff.Mode.MULTIPLY);

				// Signed out opens the login screen; signed in asks for logout confirmation. The
				// icon is refreshed in onResume on return.
				if(!settings.isUserLoggedIn()) {
					final Intent i = new Intent(PostsActivity.this, ForumLoginActivity.class);
					i.putExtra("module_pname", getModulePrefSetName());
					i.putExtra("item_index", itemIndex);

					startActivity(i);
				}
				else {
					showDialog(DIALOG_LOGOUT_VERIFY);
				}

				new Handler().postDelayed(new Runnable() {
					public void run() {
						((ImageView) v).clearColorFilter();
					}
				}, 100);

			}

		});

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Android calls this once per id and reuses the created dialog for later showDialog calls
		// with that id.
		switch(id) {
		case DIALOG_NETWORK_ERROR:
		case DIALOG_ERROR:
			dialog = new AlertDialog.Builder(this)
			.setMessage("Network Status - This feature requires a wifi or wireless connection to the internet.")

			.setPositiveButton("OK", null)
			.create();
			break;
		case DIALOG_LOGOUT_VERIFY:
				dialog = new AlertDialog.Builder(this)
				.setMessage("Are you sure you want to logout?")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Clears the stored login flag and id, syncs the in-memory settings, then
						// swaps the header icon back to the login image without waiting for
						// onResume.
						SharedPreferences prefs = getSbdSettings().getApplicationPrefSet();
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("isUserLogedIn", false);
						editor.putString("forumLoginId", "");
						editor.commit();
						settings.setUserNotLoggedIn();
						String loginButtonName = myPrefs.getString("login_button", null);
						int loginButtonDrawableId = BaseApplication.getResourceFromDrawableName(loginButtonName, PostsActivity.this);
						loginButton.setImageResource(loginButtonDrawableId);
					}

				})
				.setNegativeButton("Cancel", null)
				.create();
				break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_POST_NEW:
			// Any other result code leaves the loaded list unchanged.
			if(resultCode == RESULT_OK) {
				// A successful new post triggers a fresh fetch of the first page.
				listItems = new SbdFeedParserHandlerPosts.Entry[0];
				pageNumber = 1;
				startPostsListFetch(null, 0);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	protected void startPostsListFetch(FetchPostsListTask fetch, int pageNum) {
		// The progress dialog appears 200 ms after the fetch starts, and only while it is still
		// running and this screen was not replaced by a turn. setResponse dismisses it only when
		// showingDialog is set.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Skips the dialog when setResponse has already cleared fetch, meaning the reply
				// came within 200 ms, or when this screen is gone.
				if(PostsActivity.this.fetch == null || isDestroyed()) {
					return;
				}
				dialog = new ProgressDialog(PostsActivity.this);
				dialog.setIndeterminate(true);
				dialog.show();
				showingDialog = true;
			}
		}, 200);

		forumEntry = getSbdSettings().getCurrentForumEntry();

		// A retained task only gets this instance as its listener; no new request is sent.
		if(fetch != null) {
			this.fetch = fetch;
			fetch.setListener(this);
		}
		else {
			assert forumEntry != null;

			// Without a current forum there is no URL to fetch, so the screen closes instead.
			if(forumEntry == null) {
				finishWithoutTransition();	
			}
			else {
				
				// Example: pageNum 3 gives the posts link followed by "?page=3"; pageNum 0 gives
				// the bare link.
				String url =
					forumEntry.getForumPostsLink() + (pageNum>0?"?page="+pageNum:"");

	
				this.fetch = new FetchPostsListTask(this);
	
				this.fetch.execute(url);
			}
		}
	}

	public void setResponse(FetchPostsListTask.Response response) {
		// stop the progress dialog
		if(showingDialog) {
			dialog.dismiss();
			showingDialog = false;
		}

		// A null response and one flagged as an error are both failures; only the networkError
		// flag chooses which dialog id is shown.
		if (response == null || response.error) {
			if(response != null) {
				Log.w(LOGTAG,"listener reponse error="+response.error+" response="+String.valueOf(response.rawResponse).substring(0,Math.min(500,response.rawResponse!=null?Math.max(0,response.rawResponse.length()-1):3))+"... listItems="+String.valueOf(response.listItems));
			}
			else {
				Log.w(LOGTAG,"unknown error in PostsActivity setResponse");				
			}
			if(response != null && response.networkError) {
				showDialog(DIALOG_NETWORK_ERROR);
			}
			else {
				showDialog(DIALOG_ERROR);
			}
		}
		else {
			Log.i(LOGTAG,"listener reponse error="+response.error+" response="+String.valueOf(response.rawResponse).substring(0,Math.min(500,response.rawResponse!=null?Math.max(0,response.rawResponse.length()-1):3))+"... listItems="+String.valueOf(response.listItems));

				if(!response.error && response.listItems != null) {


				// append more
				SbdFeedParserHandlerPosts.Entry[] listItemsNew = new SbdFeedParserHandlerPosts.Entry[listItems.length + response.listItems.length];
				// Old entries first, then the new page, so 20 loaded posts plus a 20-post page
				// become 40 entries in load order.
				System.arraycopy(listItems, 0, listItemsNew, 0, listItems.length);
				System.arraycopy(response.listItems, 0, listItemsNew, listItems.length, response.listItems.length);

				listItems = listItemsNew;

				// An empty result with nothing loaded before yields one placeholder row titled "No
				// posts available.", which onListItemClick recognises and ignores.
				if(listItems.length == 0) {
					listItems = new SbdFeedParserHandlerPosts.Entry[1];
					SbdFeedParserHandlerPosts.Entry entry = new SbdFeedParserHandlerPosts.Entry();
					entry.setTitle("No posts available.");
					listItems[0] = entry;
				}

				// List Folder Ids for posting
				folderids = response.folderids;
				foldernames = response.foldernames;
				folderdisplaynames = response.folderdisplaynames;

				// A new adapter is bound because listItems now refers to a different array.
				setListAdapter(new ImageRowAdapter(PostsActivity.this, listItems));
				// With 20 rows per page, page 2 selects row 18, two rows above the first newly
				// appended post.
				setSelection(20*(pageNumber-1)-2);
			}


		}

		// Marks that nothing is pending, which stops a still-queued progress runnable from showing
		// a dialog and makes onRetainNonConfigurationInstance return null.
		fetch = null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// detach the listener so we don't get an error trying to set the response
		if(fetch != null) {
			// The next instance becomes the listener in onCreate through startPostsListFetch.
			fetch.setListener(null);
		}
		// returns null if we have not started a fetch
		return fetch;
	}

	/**
	 * Builds each row by inflating the row layout anew, picking top, middle or bottom backgrounds
	 * from application preferences and turning the extra slot reported by getCount into the more
	 * button.
	 */
	public class ImageRowAdapter extends ArrayAdapter<SbdFeedParserHandlerPosts.Entry> {
		final ListActivity context;
		final ActivityModuleHost activityModuleHost;

		ImageRowAdapter(ListActivity context,
				SbdFeedParserHandlerPosts.Entry[] entries) {
			super(context, R.layout.list_row_title_subtitle, entries);

			this.context = context;
			assert context instanceof ActivityModuleHost;

			this.activityModuleHost = (ActivityModuleHost) context;

		}

		@Override
		public int getCount() {
			// One extra slot is reported once there are more than 18 entries. In getView the slot
			// at count-1 becomes the "more" button only past 19 entries. Example: 20 entries give
			// a count of 21. Row 19 gets the bottom background and row 20 shows the more button.
			return super.getCount() > 18? super.getCount() + 1:super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TextColorTextView title;
			SbdFeedParserHandlerPosts.Entry item;
			try {
				// Reads through the activity's current adapter; the extra slot past the last entry
				// has no item, so the exception is caught and an empty entry is used.
				item = (SbdFeedParserHandlerPosts.Entry) context.getListAdapter().getItem(position);
			}
			catch(Exception e) {
				item = new SbdFeedParserHandlerPosts.Entry();
			}
			LayoutInflater inflater = context.getLayoutInflater();
			// convertView is ignored; every call inflates a new row.
			View rowView = inflater.inflate(R.layout.list_row_title_subtitle, null, false);

			boolean hideRow = false;
			if (position == 0) {
				String rowBgName = getSbdSettings().getApplicationPrefSet().getString("list_item_top", null);
				int rowBgDrawableId = BaseApplication.getResourceFromDrawableName(rowBgName, getContext());
				rowView.setBackgroundResource(rowBgDrawableId);
			}
			else if (position >= super.getCount() - 1) {
				if (position == super.getCount() - 1) {
					String rowBgName = getSbdSettings().getApplicationPrefSet().getString("list_item_bottom", null);
					int rowBgDrawableId = BaseApplication.getResourceFromDrawableName(rowBgName, getContext());
					rowView.setBackgroundResource(rowBgDrawableId);
				}
				else if (position == super.getCount() && super.getCount()>19) {
					rowView = inflater.inflate(R.layout.more_button, null, false);

					final ImageView moreButton = (ImageView) rowView.findViewById(R.id.more_button);
					moreButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(final View v) {
							((ImageView) v).setColorFilter(Color.argb(127, 255, 255, 255),
							PorterDuff.Mode.MULTIPLY);

							new Handler().postDelayed(new Runnable() {
								public void run() {
									((ImageView) v).setColorFilter(Color.argb(0, 255, 255, 255),
									PorterDuff.Mode.MULTIPLY);
								}
							}, 100);
							
							// Each press starts a new fetch, for the already incremented pageNumber.
							// The page is advanced before fetching, and setResponse later uses it
							// to position the selection.
							pageNumber++;
							startPostsListFetch(null, pageNumber);
						}

					});

					// The button image comes from the module preferences in myPrefs, unlike the
					// row backgrounds, which come from application preferences.
					String rowBgName = myPrefs.getString("more_posts_button", null);
					int rowBgDrawableId = BaseApplication.getResourceFromDrawableName(rowBgName, getContext());
					moreButton.setImageResource(rowBgDrawableId);
				}
				else {
					hideRow = true;
					rowView.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			else {
				String rowBgName = getSbdSettings().getApplicationPrefSet().getString("list_item_middle", null);
				int rowBgDrawableId = BaseApplication.getResourceFromDrawableName(rowBgName, getContext());
				rowView.setBackgroundResource(rowBgDrawableId);
			}

			// A hidden slot stays INVISIBLE, so it keeps its space but shows nothing.
			if(hideRow) {
				rowView.setVisibility(View.INVISIBLE);
			}
			else {
				// Title and date are each optional per entry; the date is reformatted by
				// feedToDisplayDate, and any exception while styling is swallowed, leaving the row
				// partly filled.
				try {
					if(item.getTitle() != null) {
						title = (TextColorTextView) rowView.findViewById(R.id.item_title);
						SbdActivityHelper.setTextViewStyledText(activityModuleHost, title, item.getTitle(), "list_title_font", "list_title_font_color", "list_title_font_size");
					}

					if(item.getPubDate() != null) {
						title = (TextColorTextView) rowView.findViewById(R.id.item_subtitle);

						SbdActivityHelper.setTextViewStyledText(activityModuleHost, title, SbdActivityHelper.feedToDisplayDate(item.getPubDate()), "list_date_font", "list_date_font_color", "list_date_font_size");
					}
				}catch (Exception e) {}
			}

			return rowView;
		}

	}

	/**
	 * The icon follows the stored login state each time the screen returns, which covers a login
	 * completed in ForumLoginActivity.
	 */
	public void onResume() {
		super.onResume();

		String loginButtonName = !settings.isUserLoggedIn()? myPrefs.getString("login_button", null):myPrefs.getString("logout_button", null);
		int loginButtonDrawableId = BaseApplication.getResourceFromDrawableName(loginButtonName, this);
		loginButton.setImageResource(loginButtonDrawableId);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// unless this is the extra slot after the last item, or the
		// placeholder row... open PostDescription page

		if (position < listItems.length &&
				!listItems[position].getTitle().equalsIgnoreCase("No posts available.")) {
			// Tints the tapped row's background and clears the tint 100 ms later; the chosen post
			// reaches the description screen through settings rather than the intent.
			final Drawable d = v.getBackground();
			d.setColorFilter(Color.argb(127, 127, 127, 255),
					PorterDuff.Mode.MULTIPLY);
			v.setBackgroundDrawable(d);

			// Launch Description
			getSbdSettings().setCurrentPostEntry(listItems[position]);
			Intent i = new Intent(this, PostDescriptionActivity.class);
			i.putExtra("module_pname", getModulePrefSetName());
			i.putExtra("glossary_list_item_index", position);
			i.putExtra("glossary_list_item_title", ((SbdFeedParserHandlerPosts.Entry)getListAdapter().getItem(position)).getTitle());
			startActivity(i);

			new Handler().postDelayed(new Runnable() {
				public void run() {
					d.clearColorFilter();
					v.setBackgroundDrawable(d);
				}
			}, 100);
		}
	}

	/**
	 * Returns true to report the back action as handled after closing the screen.
	 */
	public boolean handleBackButton() {
		finishWithoutTransition();
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public boolean showAds() {
		return true;
	}
	
}
