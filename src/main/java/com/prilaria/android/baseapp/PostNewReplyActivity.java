/*
 * Provides the screen for writing a reply to a forum post. onCreate reads the post's identifiers
 * and any saved draft text from the launching intent, styles the labels and buttons from settings,
 * and wires the cancel, save-draft and post buttons. Save draft writes the form into the app's
 * database, either inserting a new row or updating an existing one. Post builds a form body and
 * hands it to ForumsPostTopicRepyTask, going through a login screen first when needed. setResponse
 * receives the task's result. The fields mDraftId and mCurrentDraft link draft saving, cancelling
 * and a successful post.
 */
package com.prilaria.android.baseapp;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.prilaria.android.baseapp.helpers.ForumsPostTopicRepyTask;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdDatabase;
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

public class PostNewReplyActivity extends ModuleActivity implements ForumsPostTopicRepyTask.Listener {
	/**
	 * Dialog ids passed to showDialog and built on demand in onCreateDialog.
	 */
	private static final int DIALOG_POSTING_TOPIC = 0;
	private static final int DIALOG_POST_ERROR = 1;
	private static final int DIALOG_NETWORK_ERROR = 2;
	private static final int DIALOG_DRAFT_SAVED = 3;
	
	/**
	 * Request code for the login screen, matched again in onActivityResult.
	 */
	private static final int REQUEST_LOGIN = 0;

	private String postLink;
	/**
	 * When non-null this link is used as-is by getLink, and postLink is not parsed.
	 */
	private String submitLink = null;
	private EditText mReplyEditText;
	private RadioButton authorRadio;
	private RadioButton allRadio;
	private String parentId;
	private String creator;
	/**
	 * Holds either the post creator or the literal "ALL". It is recomputed from the radio buttons
	 * on every save or post.
	 */
	private String replyTo;
	private String postTitle;
	private int itemIndex;
	
	/**
	 * Created on the first save-draft click and reused on later clicks. Whether a save inserts or
	 * updates depends on whether this map has an "id" key.
	 */
	private Map<String, Object> mCurrentDraft = null;
	/**
	 * A value of -1 means the screen was not opened from a stored draft. Any larger value is that
	 * draft's id, which is deleted on cancel or after a successful post.
	 */
	private long mDraftId = -1;
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getIntent(), R.layout.post_new_reply, "new_reply_setting_name");
		
		BaseApplication.getInstance().logPage(
				getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
				getSbdSettings().getString(getActivityPrefSet(), "channel", ""));

		Intent intent = getIntent();
		// Falls back to the helper's default index when the extra is absent. The index is
		// forwarded to the login screen.
		itemIndex = intent.getIntExtra("item_index", SbdActivityHelper.DEFAULT_ITEM_INDEX);
		getHelper().setTextViewStyledText(R.id.reply_to_label,
				getSbdSettings().getString(getActivityPrefSet(), "reply_to_label", ""),
				"reply_font", "reply_font_color", "reply_font_size");
		getHelper().setTextViewStyledText(R.id.reply_label,
				getSbdSettings().getString(getActivityPrefSet(), "reply_body_label", ""),
				"reply_font", "reply_font_color", "reply_font_size");
		
		String author = intent.getStringExtra("post_author");
		postLink = intent.getStringExtra("post_link");
		submitLink = intent.getStringExtra("ForumLink");
		parentId = intent.getStringExtra("post_message_id");
		creator = intent.getStringExtra("post_creator");
		// Draft screens pass DraftId. Other callers leave it at the -1 sentinel.
		mDraftId = intent.getLongExtra("DraftId", -1);
		postTitle = intent.getStringExtra("glossary_list_item_title");
		
		replyTo = intent.getStringExtra("reply_to");
		
		// Without a reply_to extra the reply targets the creator, so the author radio starts
		// checked.
		if (replyTo == null) {
			replyTo = creator;
		}
		
		// Any exit other than a confirmed successful post reports RESULT_CANCELED. Only
		// setResponse switches this to RESULT_OK.
		setResult(RESULT_CANCELED);
		
		String title = getHelper().getString("title", "");
		getHelper().setTextViewStyledText(R.id.title, title, "title_font", "title_font_color", "title_font_size");

		authorRadio = (RadioButton) findViewById(R.id.author_radio);
		authorRadio.setText(author);		
	    allRadio = (RadioButton) findViewById(R.id.all_radio);
	    
	    // compareTo returning 0 means the strings are equal. "ALL", or any other recipient, checks
	    // the "all" radio instead.
	    if (replyTo.compareTo(creator) == 0) {
	    	authorRadio.setChecked(true);
	    } else {
	    	allRadio.setChecked(true);
	    }
				
		
		// PostMessage carries the saved body when a draft is reopened. An absent value becomes an
		// empty field.
		String replyText = intent.getStringExtra("PostMessage");
		if (replyText == null) {
			replyText = "";
		}
		mReplyEditText = (EditText) findViewById(R.id.reply);
		SbdActivityHelper.setTextViewStyledText(this, mReplyEditText, replyText, "reply_font", "reply_font_color", "reply_font_size");
				
        SharedPreferences myPrefs = getActivityPrefSet();
        ImageView backButton = (ImageView) findViewById(R.id.navigation_back_button);
        String resourceName = myPrefs.getString("navigation_back_button", null);
        int resId = BaseApplication.getResourceFromDrawableName(resourceName, this);
        backButton.setImageResource(resId);
        backButton.setOnClickListener(backOnClickListener);
        backButton.setVisibility(View.VISIBLE);

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        String cancelButtonImageName = getHelper().getString("cancel_button_image",null);
        int cancelButtonImageId = BaseApplication.getResourceFromDrawableName(cancelButtonImageName, this);
        cancelButton.setBackgroundResource(cancelButtonImageId);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Press feedback: the background is multiplied by half-transparent white. The
                // Handler created here posts back to the UI thread, which clears the filter 100 ms
                // later. The same pattern is used by the other two buttons.
                final Drawable d = v.getBackground();
                d.setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
                v.setBackgroundDrawable(d);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        d.clearColorFilter();
                        v.setBackgroundDrawable(d);
                    }
                }, 100);
                
                // Cancelling a reopened draft removes it from the database before closing.
                if (mDraftId > -1) {
                	SbdDatabase db = BaseApplication.getInstance().getSbdDatabase();
                	db.deleteDraft(mDraftId);
                }
                
                finishWithoutTransition();
            }
        });        
        
    	SbdActivityHelper.setTextViewStyledText(this, cancelButton, getHelper().getString("cancel_button_title", ""), "cancel_button_font", "cancel_button_font_color", "cancel_button_font_size");
        
        Button saveDraftButton = (Button) findViewById(R.id.save_draft_button);
        String saveDraftButtonImageName = getHelper().getString("save_draft_button_image",null);
        int saveDraftButtonImageId = BaseApplication.getResourceFromDrawableName(saveDraftButtonImageName, this);
        saveDraftButton.setBackgroundResource(saveDraftButtonImageId);
    	SbdActivityHelper.setTextViewStyledText(this, saveDraftButton, getHelper().getString("save_button_title", ""), "save_button_font", "save_button_font_color", "save_button_font_size");
        
        saveDraftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final Drawable d = v.getBackground();
                d.setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
                v.setBackgroundDrawable(d);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        d.clearColorFilter();
                        v.setBackgroundDrawable(d);
                    }
                }, 100);
                
            	// The target link is resolved now and stored with the draft, so it does not have
            	// to be rebuilt later.
            	String link = getLink(postLink);

            	/* Build submission data */
            	boolean insertDraft = false;
        		// No map yet and mDraftId 7 gives an update of row 7. No map and -1 gives an
        		// insert. A reused map without "id" inserts again, and one with "id" updates.
        		if (mCurrentDraft == null) {
        			mCurrentDraft = new HashMap<String, Object>();  
        			if (mDraftId > -1) {
        				mCurrentDraft.put("id", mDraftId);
        			} else {
        				insertDraft = true;
        			}
        		} else {
        			if (!mCurrentDraft.containsKey("id")) {
            			insertDraft = true;        				
        			}
        		}
        		
            	// Same radio-to-recipient mapping as in postNewReply.
            	if (authorRadio.isChecked()) {
            		replyTo = creator;
            	} else {
            		replyTo = "ALL";
            	}        		
        		mCurrentDraft.put("type", 1);
        		mCurrentDraft.put("creator", creator);
        		mCurrentDraft.put("parentId", parentId);
        		mCurrentDraft.put("repliedTo", replyTo);
        		mCurrentDraft.put("body", mReplyEditText.getText().toString());
        		mCurrentDraft.put("link", link);
        		mCurrentDraft.put("module", getModulePrefSetName());
        		mCurrentDraft.put("author", author);
        		mCurrentDraft.put("topicName", postTitle);
        		// Stored as epoch milliseconds and overwritten on each save.
        		mCurrentDraft.put("dateCreated", new Date().getTime());
        		
        		if (insertDraft) {
        			BaseApplication.getInstance().getSbdDatabase().insertDraft(mCurrentDraft);
        		} else {
        			BaseApplication.getInstance().getSbdDatabase().updateDraft(mCurrentDraft);        			
        		}      
        		
        		// The OK button on this dialog closes the screen.
        		showDialog(DIALOG_DRAFT_SAVED);
            }
        });         

    	Button postButton = (Button) findViewById(R.id.post_button);
        String postButtonImageName = getHelper().getString("post_button_image",null);
        int postButtonImageId = BaseApplication.getResourceFromDrawableName(postButtonImageName, this);
        postButton.setBackgroundResource(postButtonImageId);
    	SbdActivityHelper.setTextViewStyledText(this, postButton, getHelper().getString("post_button_title", ""), "post_button_font", "post_button_font_color", "post_button_font_size");
        postButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final Drawable d = v.getBackground();
                d.setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
                v.setBackgroundDrawable(d);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        d.clearColorFilter();
                        v.setBackgroundDrawable(d);
                    }
                }, 100);
                // Connectivity is checked before login, so an offline user sees the network dialog
                // rather than the login screen.
                if (!isOnline()) {
                	showDialog(DIALOG_NETWORK_ERROR);
                } else {
                    SbdSettings settings = getSbdSettings();

                    if (!settings.isUserLoggedIn()) {
                        Intent intent = new Intent(PostNewReplyActivity.this, ForumLoginActivity.class);
                        intent.putExtra("module_pname", getModulePrefSetName());
                        intent.putExtra("item_index", itemIndex);
                        intent.putExtra("LoginMessage", "You must be logged in to post a topic.");
                        // Posting resumes in onActivityResult once the login screen returns.
                        startActivityForResult(intent, REQUEST_LOGIN);
                    } else {
                    	postNewReply();
                    }
                }
            }
        });
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_LOGIN:
		        // resultCode is ignored. The reply is sent only if settings now report a logged-in
		        // user; otherwise the form stays open with its text intact.
		        if (getSbdSettings().isUserLoggedIn()) {
		        	postNewReply();
		        }
				break;
		
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

    /**
     * Collects the form into a POST body, shows the progress dialog and starts the task. The
     * outcome arrives later through setResponse.
     */
    private void postNewReply() {
    	SbdSettings settings = getSbdSettings();
    	
    	String link = getLink(postLink);
    	
    	ForumsPostTopicRepyTask replyTask = new ForumsPostTopicRepyTask(this);
    	
    	if (authorRadio.isChecked()) {
    		replyTo = creator;
    	} else {
    		replyTo = "ALL";
    	}
    	
        List<NameValuePair> postBody = new ArrayList<NameValuePair>();
        // The creator parameter is the logged-in user's login id, not the creator of the post
        // being answered.
        postBody.add(new BasicNameValuePair("forums_response[creator]", settings.getForumUserLoginId()));
        postBody.add(new BasicNameValuePair("forums_response[parent_id]", parentId));
        // Newlines become HTML breaks, so "a\nb" is sent as "a<br/>b".
        postBody.add(new BasicNameValuePair("forums_response[content]", mReplyEditText.getText().toString().replace("\n", "<br/>")));
        postBody.add(new BasicNameValuePair("forums_response[replied_to]", replyTo));
        postBody.add(new BasicNameValuePair("forums_response[device_type_used]", "Android"));
        
		// Logs the target link and every parameter at verbose level.
		Log.v(BaseApplication.LOGTAG, String.format("Posting parameters for to %s:", link));
		for (NameValuePair pair : postBody) {
			Log.v(BaseApplication.LOGTAG, String.format("%s=%s", pair.getName(), pair.getValue()));
		}

        // The dialog is not cancelable and is removed in setResponse, whatever the outcome.
        showDialog(DIALOG_POSTING_TOPIC);
        replyTask.setBody(postBody);
        replyTask.execute(link);
    }
    
    /**
     * The parameter shadows the field; every call passes the field. Without submitLink, postLink
     * must have at least three slash-separated segments, or the index lookup throws. For
     * "x/forums/general/topics/42", forumName is "general" (third from the end) and topicName is
     * "42" (last).
     */
    private String getLink(String postLink) {
    	String ret;
        String sendLink;

    	if (submitLink == null) {
	        sendLink = getHelper().getString("reply_submition_link", "");
	
	        String[] chunks = postLink.split("/");
	        String forumName = chunks[chunks.length - 3];
	        String topicName = chunks[chunks.length - 1];
	        // Both names are passed, in that order, to the filter together with the configured
	        // reply_submition_link template.
	        StringBuffer fullLink = new AboutActivity.IosStringFormatFilter(sendLink,
	            new String[] {forumName, topicName}).filter();
	    	ret = fullLink.toString();
    	} else {
    		ret = submitLink;
    	}
    	
    	return ret;
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Activity caches each dialog by id after its first creation. The posting dialog is
		// removed after use, so it is rebuilt on the next post.
		switch (id) {
			case DIALOG_POSTING_TOPIC: {
	            ProgressDialog dlg = new ProgressDialog(this);
	            // Not cancelable, so the user cannot dismiss it while the task is still running.
	            dlg.setCancelable(false);
	            dlg.setIndeterminate(true);
	            dlg.setMessage("Posting...");
				dialog = dlg;
				break;
			}
			case DIALOG_POST_ERROR:
				dialog = new AlertDialog.Builder(this)
	               .setMessage("Posting reply failed. Check your network connection and try again.")
	               .setPositiveButton("OK", null)
	               .create();
				break;
			case DIALOG_NETWORK_ERROR:
				dialog = new AlertDialog.Builder(this)
		           .setMessage("Network Status - This feature requires a wifi or wireless connection to the internet.")
		           .setPositiveButton("OK", null)
		           .create();
				break;

			case DIALOG_DRAFT_SAVED:
				dialog = new AlertDialog.Builder(this)
	               .setMessage("Post saved in drafts.")
	               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Reached after a successful draft save, so the user leaves the screen
							// once saving is confirmed.
							finishWithoutTransition();
						}
	               })
	               .create();
				break;
			
			default:
				// Ids not handled here are delegated to ModuleActivity.
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean showAds() {
		// This screen opts out of ads.
		return false;
	}


	@Override
    public boolean handleBackButton() {        
    	// Back closes the screen without saving or deleting any draft. Returning true marks the
    	// back press as handled.
    	finishWithoutTransition();    
		return true;
    }
    
    @Override
    public void setResponse(ForumsPostTopicRepyTask.Response response) {
        removeDialog(DIALOG_POSTING_TOPIC);
        
        // Success needs both a clear error flag and the literal substring "success":"true" in the
        // raw body, as in {"success":"true"}. A response without that marker and with no network
        // error shows the post error dialog.
        if (!response.error && response.rawResponse.contains("\"success\":\"true\"")) {
        	if (mDraftId > -1) {
        		SbdDatabase db = BaseApplication.getInstance().getSbdDatabase();
        		db.deleteDraft(mDraftId);        			
    		}
        	setResult(RESULT_OK);
            finishWithoutTransition();
        } else if (response.networkError) {
            showDialog(DIALOG_NETWORK_ERROR);
        } else {
            showDialog(DIALOG_POST_ERROR);
        }    	
    }
        
    private View.OnClickListener backOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	final ImageView iv = (ImageView) v;
            // The tint is never cleared because the screen closes right away in handleBackButton.
            iv.setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
            handleBackButton();
        }
    };        
	
}
