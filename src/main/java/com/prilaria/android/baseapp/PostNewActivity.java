/*
 * Runs a screen for writing a new forum topic, either from scratch or from a saved draft, and then
 * posting it, saving it as a draft, or cancelling. Folder lists, topic, message and draft ID
 * arrive as intent extras and are copied into fields and form widgets in onCreate. Post checks the
 * network, then the form, then login, and postNewTopic sends form pairs to a ForumsPostTopicTask,
 * whose result comes back through setResponse. Save Draft writes a map of the form state into the
 * local draft database. The activity result stays RESULT_CANCELED unless a post succeeds.
 */
package com.prilaria.android.baseapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.prilaria.android.baseapp.helpers.ForumsPostTopicTask;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdDatabase;
import com.prilaria.android.baseapp.helpers.SbdFeedParserHandlerForums;
import com.prilaria.android.baseapp.helpers.SbdSettings;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.wtebaby.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements the task listener so that ForumsPostTopicTask can hand its result back through
 * setResponse once the post request finishes.
 */
public class PostNewActivity extends ModuleActivity implements ForumsPostTopicTask.Listener {
	private static final int REQUEST_CODE_LOGIN = 0;
	
	/**
	 * IDs passed to showDialog; onCreateDialog builds each dialog the first time it is shown, and
	 * the activity caches it until removeDialog is called.
	 */
	private static final int DIALOG_POST_ERROR = 0;
	private static final int DIALOG_INVALID_DATA = 1;
	// 2 is not used.
	private static final int DIALOG_POSTING_TOPIC = 3;
	private static final int DIALOG_DRAFT_SAVED = 4;
	private static final int DIALOG_NETWORK_ERROR = 5;
	
	/**
	 * Keys for the launching intent. The three folder extras are comma-separated lists whose
	 * entries line up by position, and FolderIndex picks one position that is valid in all of
	 * them.
	 */
	public static final String INTENT_EXTRA_FORUM_LINK = "ForumLink";
	public static final String INTENT_EXTRA_TOPIC_NAME = "TopicName";
	public static final String INTENT_EXTRA_POST_MESSAGE = "PostMessage";
	public static final String INTENT_EXTRA_FOLDER_IDS = "FolderIds";
	public static final String INTENT_EXTRA_FOLDER_NAMES = "FolderNames";
	public static final String INTENT_EXTRA_FOLDER_DISPLAY_NAMES = "FolderDisplayNames";
	public static final String INTENT_EXTRA_FOLDER_INDEX = "FolderIndex";
	public static final String INTENT_EXTRA_DRAFT_ID = "DraftId";
	
	private String mForumLink;
	private String mFolderIdCsv;
	private String mFolderNameCsv;
	private String mFolderDisplayNamesCsv;
	private String[] mFolderIds;
	private String[] mFolderDisplayNames;
	/**
	 * Index into mFolderIds and mFolderDisplayNames. A value of -1 means nothing is selected,
	 * which makes getFolderId return null and formValid fail.
	 */
	private int mFolderSelectedPosition;
	private EditText mTopicName;
	private Button mPostButton;
	private EditText mPost;
	private Spinner mFolder;
	/**
	 * Stays -1 when no draft was passed in. Otherwise it holds the draft row that is deleted on
	 * cancel or after a successful post.
	 */
	private long mDraftId;
	/* 
	 * The draft we are currently modifying.  This can be null.
	 *  
	 * If mCurrentDraft is null and mDraftId is > -1, then we're modifying an
	 * existing draft.  If mDraftId is = -1, then we're creating a new draft.
	 *  
	 * If mCurrentDraft is not null and mCurrentDraft.containsKey("id"), then
	 * we're saving an existing draft (the ID of that draft is
	 * mCurrentDraft.get("id")).  Otherwise, it is a new draft.
	 */
	private Map<String, Object> mCurrentDraft = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getIntent(), R.layout.module_generic, "new_topic_setting_name");
	
		BaseApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""), getSbdSettings().getString(getActivityPrefSet(), "channel", ""));
		
		getHelper().setTextViewStyledText(
				R.id.title,
				getSbdSettings().getString(getActivityPrefSet(), "title", "South Beach Diet"),
				"title_font",
				"title_font_color",
				"title_font_size");

		
		// Cancelled unless a post succeeds.
		setResult(RESULT_CANCELED);
		
		
		mFolderSelectedPosition = -1;
		Intent intent = getIntent();

		// Get the folder lists.  They are passed in as CSV strings.
		mFolderIdCsv = intent.getStringExtra(INTENT_EXTRA_FOLDER_IDS);
		// A missing extra becomes "" so that split never sees null. In Java "".split(",") gives a
		// one-element array holding "", and "3,7" gives {"3","7"}.
		if(null == mFolderIdCsv) {
			mFolderIdCsv = "";
		}
		mFolderIds = mFolderIdCsv.split(",");
		
		mFolderNameCsv = intent.getStringExtra(INTENT_EXTRA_FOLDER_NAMES);
		if(null == mFolderNameCsv) {
			mFolderNameCsv = "";
		}

		mFolderDisplayNamesCsv = intent.getStringExtra(INTENT_EXTRA_FOLDER_DISPLAY_NAMES);
		if(null == mFolderDisplayNamesCsv) {
			mFolderDisplayNamesCsv = "";
		}
		mFolderDisplayNames = mFolderDisplayNamesCsv.split(",");

		// Defaults to the first folder. After this, the spinner listener keeps the value current.
		mFolderSelectedPosition = intent.getIntExtra(INTENT_EXTRA_FOLDER_INDEX, 0);
		
		mDraftId = intent.getLongExtra(INTENT_EXTRA_DRAFT_ID, -1);

		
		
		// May be null or empty. In that case getLink builds the link from settings and caches it
		// in this field.
		mForumLink = intent.getStringExtra(INTENT_EXTRA_FORUM_LINK);
		
		
		// Create the layout.
		ViewGroup vg = (ViewGroup)findViewById(R.id.body);
		// The form is inflated into the body container, so the lookups below on vg find the topic,
		// message, folder and post widgets.
		getLayoutInflater().inflate(R.layout.post_new, vg, true);
		
		
		// Attach the data from the intent.

		
		// The topic name is stored in the intent.
		String topicName = intent.getStringExtra(INTENT_EXTRA_TOPIC_NAME);
		mTopicName = (EditText)vg.findViewById(R.id.post_topic);
		// Only a non-empty extra replaces the text, so the layout's own default text is kept
		// otherwise.
		if((null != topicName) && 0 < topicName.length()) {
			mTopicName.setText(topicName);
		}
		
		
		// The post message.
		String postMessage = intent.getStringExtra(INTENT_EXTRA_POST_MESSAGE);
		mPost = (EditText)vg.findViewById(R.id.post_message);
		if((null != postMessage) && 0 < postMessage.length()) {
			mPost.setText(postMessage);
		}
		

		// Prepare the folder control.
		mFolder = (Spinner)vg.findViewById(R.id.post_folder);

		String folderBackgroundName = getHelper().getString("spinner_image", null);
		int folderBackgroundId = BaseApplication.getResourceFromDrawableName(folderBackgroundName, this);
		mFolder.setBackgroundResource(folderBackgroundId);
		
		// The spinner shows display names, but getFolderId reads mFolderIds at the same position,
		// so both CSV extras must list folders in the same order.
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, mFolderDisplayNames);
		mFolder.setAdapter(spinnerArrayAdapter);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mFolder.setSelection(mFolderSelectedPosition);
		// Keeps mFolderSelectedPosition equal to the spinner's selection, including the initial
		// setSelection above, because both the post and the draft save read this field.
		mFolder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				mFolderSelectedPosition = position;
			}

			public void onNothingSelected(AdapterView<?> parentView) {
				mFolderSelectedPosition = -1;
			}

		});

		
		// Prepare the post button.
		mPostButton = (Button) vg.findViewById(R.id.post_button);

		String postButtonImageName = getHelper().getString("post_button_image", null);
		int postButtonImageId = BaseApplication.getResourceFromDrawableName(postButtonImageName, this);
		mPostButton.setBackgroundResource(postButtonImageId);
		
		SbdActivityHelper.setTextViewStyledText(this, mPostButton,
				getHelper().getString("post_button_title", ""),
				"post_button_font",
				"post_button_font_color",
				"post_button_font_size");
		
		mPostButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// flash away the button
				final Drawable d = v.getBackground();
				// Multiplying by half-alpha white dims the background to show the tap. The Handler
				// runs the Runnable on this thread after 100 ms to clear the filter and restore
				// the look.
				d.setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
				v.setBackgroundDrawable(d);
				new Handler().postDelayed(new Runnable() {
						public void run() {
							d.clearColorFilter();
							v.setBackgroundDrawable(d);
						}
					}, 100);
				
				// Checks run in order: network, then form contents, then login. An incomplete form
				// is therefore rejected before the user is ever sent to log in.
				if(!isOnline())
					showDialog(DIALOG_NETWORK_ERROR);	
				else {
					String folderId = getFolderId();
					String topicTitle = mTopicName.getText().toString();
					
					if(!formValid(folderId, topicTitle)) {
						showDialog(DIALOG_INVALID_DATA);					
					}
					else {
						SbdSettings sbdSettings = getSbdSettings();
						
						// The login screen is started for a result. onActivityResult then posts
						// automatically if settings report the user as logged in.
						if(!sbdSettings.isUserLoggedIn()) {
							// Posting requires a logged-in user.
							Intent postsIntent = new Intent(PostNewActivity.this, ForumLoginActivity.class);
							postsIntent.putExtra("module_pname", getModulePrefSetName());					
							postsIntent.putExtra("LoginMessage", "You must be logged in to post a topic.");					
							startActivityForResult(postsIntent, REQUEST_CODE_LOGIN);
						}
						else {
							postNewTopic();
						}
					}
				}
				
			}
		});

		
		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		SbdActivityHelper.setTextViewStyledText(this, cancelButton,
				getHelper().getString("cancel_button_title", ""),
				"cancel_button_font",
				"cancel_button_font_color",
				"cancel_button_font_size");
			
		String cancelButtonImageName = getHelper().getString("cancel_button_image", null);
		int cancelButtonImageId = BaseApplication.getResourceFromDrawableName(cancelButtonImageName, this);
		cancelButton.setBackgroundResource(cancelButtonImageId);

		cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// flash away the button
					final Drawable d = v.getBackground();
					d.setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
					v.setBackgroundDrawable(d);
					new Handler().postDelayed(new Runnable() {
							public void run() {
								d.clearColorFilter();
								v.setBackgroundDrawable(d);
							}
						}, 100);
					
					// Only the draft ID given at launch is checked here. A draft first inserted
					// during this session by Save Draft leaves mDraftId at -1, so cancelling does
					// not delete it.
					if(mDraftId > -1)
					{
						// We're about to edit an existing draft, but then
						// cancel.  Throw away the draft.
						SbdDatabase db = BaseApplication.getInstance().getSbdDatabase();
						db.deleteDraft(mDraftId);
					}
					finishWithoutTransition();
				}
			});

		String backButtonImageName = getHelper().getString("navigation_back_button", null);		
		int backButtonImageId = BaseApplication.getResourceFromDrawableName(backButtonImageName, this);
		// Back finishes the screen without deleting any draft and without changing the
		// RESULT_CANCELED result, unlike the cancel button.
		setBackButton(backButtonImageId, new View.OnClickListener() {
				public void onClick(View view) {
					((ImageView)view).setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
					finishWithoutTransition();
				}
			});		
		
		final Button saveDraftButton = (Button)findViewById(R.id.savedraft_button);
		SbdActivityHelper.setTextViewStyledText(this, saveDraftButton,
				getHelper().getString("save_button_title", ""),
				"save_button_font",
				"save_button_font_color",
				"save_button_font_size");

		
		String saveDraftButtonImageName = getHelper().getString("save_draft_button_image", null);
		int saveDraftButtonImageId = BaseApplication.getResourceFromDrawableName(saveDraftButtonImageName, this);
		saveDraftButton.setBackgroundResource(saveDraftButtonImageId);

		saveDraftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// flash away the button
				final Drawable d = v.getBackground();
				d.setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
				v.setBackgroundDrawable(d);
				new Handler().postDelayed(new Runnable() {
						public void run() {
							d.clearColorFilter();
							v.setBackgroundDrawable(d);
						}
					}, 100);				

				// Validate all of the fields.
				String folderId = getFolderId();
				String topicTitle = mTopicName.getText().toString();
				if(!formValid(folderId, topicTitle)) {
					showDialog(DIALOG_INVALID_DATA);					
				}
				else {
					String forumLink = getLink();
					SbdSettings sbdSettings = getSbdSettings();
				
					// Save the draft.
					/*
					 * If we have no mCurrentDraft, then we're probably
					 * creating a new one.  Though, we could be re-editing a
					 * draft that was passed in when this activity launched.
					 */
					boolean insertDraft = false;
					// Three cases. With no map and mDraftId 5, a map with id 5 is created and
					// updated. With no map and mDraftId -1, a new row is inserted. With an
					// existing map that lacks "id", the row is inserted again. A second save
					// updates only if insertDraft has put an "id" into the map.
					if(null == mCurrentDraft) {
						// This is a new draft as far as we can tell.
						mCurrentDraft = new HashMap<String, Object>();
						
						if(mDraftId > -1) {
							/*
							 * Turns out we're not a new draft - we simply
							 * haven't yet been told what our current draft is.
							 */
							mCurrentDraft.put("id", mDraftId);
						}
						else {
							/* The draft really is new.  We'll need to insert
							 * it.
							 */
							insertDraft = true;
						}
					}
					else {
						if(!mCurrentDraft.containsKey("id"))
							insertDraft = true;
					}
					
					// Every key is rewritten on each save, so an update replaces the whole stored
					// draft. dateCreated is reset to the current epoch milliseconds each time, and
					// folderIdIndex can be -1.
					mCurrentDraft.put("type", 0);
					mCurrentDraft.put("creator", sbdSettings.getForumUserLoginId());
					mCurrentDraft.put("folderIds", mFolderIdCsv);
					mCurrentDraft.put("folderNames", mFolderNameCsv);
					mCurrentDraft.put("folderDisplayNames", mFolderDisplayNamesCsv);
					mCurrentDraft.put("folderIdIndex", mFolderSelectedPosition);					
					mCurrentDraft.put("topicName", mTopicName.getText().toString());
					mCurrentDraft.put("body", mPost.getText().toString());
					mCurrentDraft.put("link", forumLink);
					mCurrentDraft.put("module", getModulePrefSetName());
					mCurrentDraft.put("dateCreated", (new Date()).getTime());
					
					if(insertDraft) {
						BaseApplication.getInstance().getSbdDatabase().insertDraft(mCurrentDraft);

					}
					else {
						BaseApplication.getInstance().getSbdDatabase().updateDraft(mCurrentDraft);						
					}
					
					// Tapping OK on this dialog finishes the activity.
					showDialog(DIALOG_DRAFT_SAVED);
				}
			}
		});
		
	}
	
	/**
	 * Reads the folder and link when called, so it works the same from the post button and from
	 * the retry after login. The form field names follow the forums_topic[...] pattern that the
	 * server's form parsing expects.
	 */
	private void postNewTopic() {
		String folderId = getFolderId();
		String fullLink = getLink();
				
		ForumsPostTopicTask topicTask = new ForumsPostTopicTask(this);
		SbdSettings s = getSbdSettings(); 

		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("forums_topic[creator]", s.getForumUserLoginId()));
		values.add(new BasicNameValuePair("forums_topic[category_id]", folderId));
		values.add(new BasicNameValuePair("forums_topic[title]", mTopicName.getText().toString()));
		// Line breaks become HTML breaks only in the posted copy: "a\nb" is sent as "a<br/>b".
		// Drafts keep the raw text.
		values.add(new BasicNameValuePair("forums_topic[content]", mPost.getText().toString().replace("\n", "<br/>")));
		values.add(new BasicNameValuePair("forums_topic[device_type_used]", "Android"));
		logPostBody(values);
			
		Log.v(BaseApplication.LOGTAG, String.format("Posting parameters for to %s:",  fullLink));
		for(NameValuePair nvp : values) {
			Log.v(BaseApplication.LOGTAG, String.format("%s=%s", nvp.getName(), nvp.getValue()));
		}

		// The progress dialog is shown before execute so that setResponse can always remove it. It
		// cannot be cancelled, which blocks a second tap while the task runs.
		showDialog(DIALOG_POSTING_TOPIC);
		topicTask.setBody(values);
		topicTask.execute(new String[] { fullLink });
	}
	
	/**
	 * Joins every pair into one verbose log line, such as "Post Data: [forums_topic[title]=Hi]
	 * ...".
	 */
	private static void logPostBody(List<NameValuePair> values) {
		StringBuffer b = new StringBuffer();
		b.append("Post Data: ");
		
		for(NameValuePair value : values) {
			b.append(String.format("[%s=%s] ", value.getName(), value.getValue() ));
		}
		
		Log.v(BaseApplication.LOGTAG, b.toString());
	}

	/**
	 * Computed once and then reused by both posting and draft saving. The is_testing flag picks
	 * the test or regular link template. The second-to-last path segment of the current forum's
	 * posts link is then substituted in: "a/forums/recipes/posts" splits to
	 * {"a","forums","recipes","posts"}, which gives "recipes".
	 */
	private String getLink() {
		if((null == mForumLink) || (0 == mForumLink.length())) {
			boolean testingFlag = getHelper().getBoolean("is_testing", false);
			String link = testingFlag ? getHelper().getString("test_post_submition_link", "") : getHelper().getString("post_submition_link", "");
			
			SbdSettings s = getSbdSettings();
			SbdFeedParserHandlerForums.Entry forumFolder = s.getCurrentForumEntry();
			
			// take the current entry and parse out the forum name from that link
			String[] parts = forumFolder.getForumPostsLink().split("/");
			String name = parts[parts.length-2];
			 
			StringBuffer fullLink = new AboutActivity.IosStringFormatFilter(link, new String[] { name }).filter();
			mForumLink = fullLink.toString();
		}
		return mForumLink;
	}

	/**
	 * Make sure that all of the form fields are valid.
	 * If all of the fields are valid, return TRUE.  Otherwise, return FALSE.
	 * 
	 * @param folderId
	 * @param topicTitle
	 * @return
	 */
	private boolean formValid(String folderId, String topicTitle) {
		// The folder must be non-null, and the topic and message must be non-empty.
		// Whitespace-only text still passes, since only length is checked.
		return ((null != folderId) && (0 != topicTitle.length()) && (0 != mPost.getText().toString().length()));
	}
	
	private String getFolderId() {
		String result = null;
		
		// A position of -1 yields null, which formValid treats as a missing folder.
		if(mFolderSelectedPosition >= 0) {
			result = mFolderIds[mFolderSelectedPosition];
		}
		
		return result;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
		case DIALOG_POST_ERROR: {
			// this one is shown from the response callback
			AlertDialog.Builder b = new AlertDialog.Builder(this)
				.setMessage("Creating new post failed. Check your network connection and try again.")
			 	.setPositiveButton("OK", null);
			dialog = b.create();
			break;
		}
		case DIALOG_INVALID_DATA:
			dialog = new AlertDialog.Builder(this)
				.setMessage("Please fill in all the required fields before posting.")
			 	.setPositiveButton("OK", null)
			 	.create();
			break;
		case DIALOG_POSTING_TOPIC: {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			// Non-cancelable and indeterminate, because the task gives no progress and the dialog
			// must stay up until setResponse removes it.
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.setMessage("Posting...");
			break;
		}
		case DIALOG_DRAFT_SAVED:
			dialog = new AlertDialog.Builder(this)
				.setMessage("Post saved in drafts.")
			 	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			 		public void onClick(DialogInterface dialogInterface, int i) {
			 			finishWithoutTransition();
			 		}
			 	})
			 	.create();
			break;
		case DIALOG_NETWORK_ERROR:
			dialog = new AlertDialog.Builder(this)
				.setMessage("Network Status - This feature requires a wifi or wireless connection to the internet.")
			 	.setPositiveButton("OK", null)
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
		// The login result code is ignored. Login state is read again from settings, so the post
		// is retried only when the user really is logged in, and backing out of login does nothing
		// further.
		switch(requestCode) {
		case REQUEST_CODE_LOGIN:
			SbdSettings sbdSettings = getSbdSettings();
			if(sbdSettings.isUserLoggedIn()) {
				// Try again.
				postNewTopic();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * removeDialog also discards the cached progress dialog, so the next post builds a fresh one.
	 * Success needs a non-null, non-error response whose raw body contains the exact text
	 * "success":"true" with the value quoted, so a body of {"success":true} counts as failure. On
	 * success the launch draft is deleted, RESULT_OK is set and the screen closes. Otherwise the
	 * error dialog is shown and the form stays open for another try.
	 */
	public void setResponse(ForumsPostTopicTask.Response response) {
		removeDialog(DIALOG_POSTING_TOPIC);
		boolean success = false;
		
		if((response != null) && !response.error) {
			if(response.rawResponse.contains("\"success\":\"true\""))
			{
				success = true;
				
				// If we posted a topic using a draft, then remove that draft.
				if(mDraftId > -1) {
					SbdDatabase db = BaseApplication.getInstance().getSbdDatabase();
					db.deleteDraft(mDraftId);
				}
			}
		}
		
		if(success) {
			setResult(RESULT_OK);
			finishWithoutTransition();
		}
		else {
			showDialog(DIALOG_POST_ERROR);
		}
	}
	
	@Override
	public boolean showAds() {
		return false;
	}


	/**
	 * Returns false to the ModuleActivity base. The back button's behaviour comes from the
	 * listener passed to setBackButton in onCreate.
	 */
	@Override
	public boolean handleBackButton() {
		return false;
	}
}
