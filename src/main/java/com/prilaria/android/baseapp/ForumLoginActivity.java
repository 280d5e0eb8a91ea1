/*
 * Shows a forum login form, sends the entered email, password and a configured product id through
 * a ForumsLoginTask, and handles the outcome in the setResponse listener callback. onCreate builds
 * and styles the form from settings. Pressing login opens a blocking progress dialog and starts
 * the task. setResponse closes that dialog, then either stores the login and finishes with
 * RESULT_OK, or hands off to handleFailedResponse, which clears the stored login and chooses an
 * error dialog. The application preferences keys isUserLogedIn, forumUsername and forumLoginId are
 * shared with SbdSettings and persist the remembered login.
 */
package com.prilaria.android.baseapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.prilaria.android.baseapp.helpers.ForumsLoginTask;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdSettings;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.wtebaby.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ForumLoginActivity extends ModuleActivity implements ForumsLoginTask.Listener {
	/**
	 * Intent extra key; a non-empty value is shown in a popup dialog when the activity is created.
	 */
	public static final String EXTRA_LOGIN_MESSAGE = "LoginMessage";
	/**
	 * Dialog ids passed to showDialog and mapped to concrete dialogs in onCreateDialog.
	 */
	private static final int DIALOG_LOGIN_ERROR = 0;
	private static final int DIALOG_INVALID_DATA = 1;
	private static final int DIALOG_MAX_LOGIN_ATTEMPTS = 2;
	private static final int DIALOG_LOGGING_IN = 3;
	private static final int DIALOG_POPUP_MESSAGE = 4;
	private static final int DIALOG_NETWORK_ERROR = 5;
	/**
	 * Read by onCreateDialog for DIALOG_POPUP_MESSAGE, so it must be set before that dialog is
	 * shown.
	 */
	private String mPopupMessage;

	private EditText mEmail;
	private EditText mPassword;
	private CheckBox mRememberMe;
	private Button mLoginButton;
	/**
	 * Application-wide preferences; onCreate reads the remembered email from them, and both
	 * response paths write the login state back.
	 */
	private SharedPreferences applicationPrefSet;
	
	@Override
	public boolean showAds() {
		return false;
	}

	@Override
	public boolean handleBackButton() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getIntent(), R.layout.module_generic, "main_setting_name");
		
		BaseApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""), getSbdSettings().getString(getActivityPrefSet(), "channel", ""));
		getHelper().setTextViewStyledText(R.id.title, getSbdSettings().getString(getActivityPrefSet(), "login_title", "Log In"), "title_font", "title_font_color", "title_font_size");
		applicationPrefSet = getSbdSettings().getApplicationPrefSet();
		// The default result, so back, cancel or a failed login all leave the caller with
		// RESULT_CANCELED; only a successful login replaces it.
		setResult(RESULT_CANCELED);

		ViewGroup vg = (ViewGroup) findViewById(R.id.body);
		getLayoutInflater().inflate(R.layout.forum_login, vg, true);
		
		SbdActivityHelper.setTextViewStyledText(this, this, R.id.email_address_label, getHelper().getString("login_email_title", "Email address:"), "login_email_title_font", "login_email_title_font_color", "login_email_title_font_size");
		SbdActivityHelper.setTextViewStyledText(this, this, R.id.password_label, getHelper().getString("login_password_title", "Password:"), "login_password_title_font", "login_password_title_font_color", "login_password_title_font_size");
		SbdActivityHelper.setTextViewStyledText(this, this, R.id.remember_me_label, getHelper().getString("login_remember_title", "Remember me on this device"), "login_remember_title_font", "login_remember_title_font_color", "login_remember_title_font_size");
		
		String resourceName = getHelper().getString("navigation_back_button", null);
		int resId = BaseApplication.getResourceFromDrawableName(resourceName, this);
		setBackButton(resId, new View.OnClickListener() {
			public void onClick(View v) {
				((ImageView) v).setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
				finishWithoutTransition();
			}
		});
		
		mEmail = (EditText) vg.findViewById(R.id.login_email);
		// Prefills the email with the remembered username, or leaves it empty when none is stored.
		SbdActivityHelper.setTextViewStyledText(this, mEmail, applicationPrefSet.getString("forumUsername", ""), "login_email_title_font", "login_email_title_font_color", "login_email_title_font_size");
		
		mPassword = (EditText) vg.findViewById(R.id.login_password);
		SbdActivityHelper.setTextViewStyledText(this, mPassword, "", "login_password_title_font", "login_password_title_font_color", "login_password_title_font_size");
		mPassword.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Enter only hides the soft keyboard and does not submit; the event is consumed
				// for both key down and key up, because the action is not checked.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});
		
		mRememberMe = (CheckBox) vg.findViewById(R.id.login_remember_me);
		
		mLoginButton = (Button) vg.findViewById(R.id.login_button);
		String loginButtonImage = getHelper().getString("login_button_image", null);
		int loginButtonResId = BaseApplication.getResourceFromDrawableName(loginButtonImage, this);
		mLoginButton.setBackgroundResource(loginButtonResId);
		SbdActivityHelper.setTextViewStyledText(this,mLoginButton, getHelper().getString("login_button_title", ""), "login_button_font", "login_button_font_color", "login_button_font_size");
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Press feedback: the shared background Drawable is dimmed, then restored 100 ms
				// later by a Runnable posted on the UI thread's Handler.
				final Drawable d = v.getBackground();
				d.setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
				v.setBackgroundDrawable(d);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						d.clearColorFilter();
						v.setBackgroundDrawable(d);
					}
				}, 100); 
				// The is_testing flag chooses between the test and the live authentication link;
				// both default to an empty string.
				boolean isTesting = getHelper().getBoolean("is_testing", false);
				String link = isTesting ? getHelper().getString("test_login_authentication_link", "") : 
													  getHelper().getString("login_authentication_link", "");
				ForumsLoginTask loginTask = new ForumsLoginTask(ForumLoginActivity.this);
				// Form values are sent as typed, without trimming.
				final List<NameValuePair> postBody = new ArrayList<NameValuePair>();
				postBody.add(new BasicNameValuePair("email", mEmail.getText().toString()));
				postBody.add(new BasicNameValuePair("password", mPassword.getText().toString()));
				postBody.add(new BasicNameValuePair("productId", getHelper().getString("productId", "")));
				// Shown before the task starts; setResponse removes it on every outcome.
				ForumLoginActivity.this.showDialog(DIALOG_LOGGING_IN);
				loginTask.setBody(postBody);
				loginTask.execute(link);
			}
		});
		
		final String bottomText = getSbdSettings().getApplicationPrefSet().getString("forum_login_lable_2", "");
		WebView webView = (WebView) vg.findViewById(R.id.bottom_text);
		// Shows the HTML text from the application preferences; the transparent background lets
		// the layout show through.
		webView.loadDataWithBaseURL("dummyscheme://dummypath", bottomText, "text/html", "utf-8", "");
		webView.setBackgroundColor(Color.TRANSPARENT); 
		
		// Looked up on the whole activity window rather than inside the inflated body.
		Button button = (Button) findViewById(R.id.cancel_button);
		SbdActivityHelper.setTextViewStyledText(this, button, getHelper().getString("cancel_button_title", ""), "cancel_button_font", "cancel_button_font_color", "cancel_button_font_size");
		String cancelButtonImage = getHelper().getString("cancel_button_image", null);
		int cancelButtonResId = BaseApplication.getResourceFromDrawableName(cancelButtonImage, this);
		button.setBackgroundResource(cancelButtonResId);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final Drawable d = v.getBackground();
				d.setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
				v.setBackgroundDrawable(d);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						d.clearColorFilter();
						v.setBackgroundDrawable(d);
					}
				}, 100); 
				// Finishes without touching the result, so the caller receives the RESULT_CANCELED
				// set in onCreate.
				finishWithoutTransition();
			}
		});
		
		mPopupMessage = getIntent().getStringExtra(EXTRA_LOGIN_MESSAGE);
		// A null or empty extra shows no popup.
		if (mPopupMessage != null && mPopupMessage.length() > 0) {
			showDialog(DIALOG_POPUP_MESSAGE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;
		
		String messageText = null;
		switch (id) {
		case DIALOG_LOGIN_ERROR:
			messageText = "Sorry, your email or password have not been recognized by our system.";
			dialog = new AlertDialog.Builder(this)
				.setMessage(messageText)
				.setPositiveButton("OK", null).create();
			break;
			
		case DIALOG_INVALID_DATA:
			// The text matches DIALOG_LOGIN_ERROR; this id is used for an HTTP 200 response that
			// did not yield a usable login id.
			messageText = "Sorry, your email or password have not been recognized by our system.";
			dialog = new AlertDialog.Builder(this)
				.setMessage(messageText)
				.setPositiveButton("OK", null).create();
			break;
			
		case DIALOG_MAX_LOGIN_ATTEMPTS:
			messageText = "You have attempted to log in too many times unsuccessfully. For your security, we are blocking this email address for the next hour.";
			dialog = new AlertDialog.Builder(this)
				.setMessage(messageText)
				.setPositiveButton("OK", null).create();
			break;
			
		case DIALOG_LOGGING_IN:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			// Non-cancelable and indeterminate, so the user waits until setResponse removes it.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Logging in...");
			break;
			
		case DIALOG_POPUP_MESSAGE:
			dialog = new AlertDialog.Builder(this)
				.setMessage(mPopupMessage)
				.setPositiveButton("OK", null).create();
			break;
			
		case DIALOG_NETWORK_ERROR:
			messageText = "Network Status - This feature requires a wifi or wireless connection to the internet.";
			dialog = new AlertDialog.Builder(this)
				.setMessage(messageText)
				.setPositiveButton("OK", null).create();
			break;
			
		default:
			// Ids not handled here are delegated to the superclass.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Removes only space, tab, newline and carriage return from both ends, one character at a
	 * time; for example " 4711\r\n" becomes "4711", an all-whitespace string becomes "", and null
	 * is returned as null.
	 */
	private String whitespaceTrim(String in) {
		if (in == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(in);
		final String WS = " \t\n\r";
		while (out.length() > 0 && WS.contains(out.substring(0, 1))) {
			out.delete(0, 1);
		}
		while (out.length() > 0 && WS.contains(out.substring(out.length() - 1, out.length()))) {
			out.deleteCharAt(out.length() - 1);
		}
		return out.toString();
	}

	public void setResponse(ForumsLoginTask.Response response) {
		// Removed first so the progress dialog closes on both the success and the failure path;
		// removal also drops the cached instance.
		removeDialog(DIALOG_LOGGING_IN);
		final SbdSettings settings = getSbdSettings();
		// Stays "0" when there is no response, which the check below treats as a failure.
		String loginId = "0";
		if (response != null)
			loginId = whitespaceTrim(response.rawResponse);
		
		// Success needs a response, no error flag, status 200 and a trimmed body other than "0";
		// for example 200 with " 1234\n" gives login id "1234", while 200 with "0\n" fails and
		// later shows DIALOG_INVALID_DATA.
		if (response == null || response.error || response.responseStatusCode != HttpStatus.SC_OK || loginId.equals("0")) {
			handleFailedResponse(response);
		} else {
			Log.v(BaseApplication.LOGTAG, "Login success!");
			SharedPreferences.Editor editor = applicationPrefSet.edit();
			// With remember me checked the flag, email and id are persisted; otherwise any
			// persisted login is cleared, although the settings calls below still mark the user as
			// logged in for this run.
			if (mRememberMe.isChecked()) {
				// save credentils (login id, username)
				editor.putBoolean("isUserLogedIn", true);
				editor.putString("forumUsername", mEmail.getText().toString());
				editor.putString("forumLoginId", loginId);
			} else {
				editor.putBoolean("isUserLogedIn", false);
				editor.putString("forumUsername", "");
				editor.putString("forumLoginId", "0");
			}
			// commit writes synchronously, so the stored state is saved before the activity
			// finishes.
			editor.commit();
			
			settings.setUserLoggedIn();
			settings.setForumUserLoginId(loginId);
			// The only place where RESULT_OK is set.
			setResult(RESULT_OK);
			finishWithoutTransition();
		}
	}

	private void handleFailedResponse(ForumsLoginTask.Response response) {
		SbdSettings settings = getSbdSettings();
		// Any failure logs the user out and wipes the remembered login, even one saved earlier.
		settings.setUserNotLoggedIn();
		
		SharedPreferences.Editor editor = applicationPrefSet.edit();
		editor.putBoolean("isUserLogedIn", false);
		editor.putString("forumUsername", "");
		editor.putString("forumLoginId", "0");
		editor.commit();
		
		// Dialog choice: a null response gives the login error; a network error gives the network
		// dialog; status 200 gives invalid data; status 500 whose body contains "Max login
		// attempts" gives the lockout notice; every other case gives the login error.
		if (response == null) {
			showDialog(DIALOG_LOGIN_ERROR);
		}
		else if (response.networkError) {
			showDialog(DIALOG_NETWORK_ERROR);
		}
		else {
			switch (response.responseStatusCode) {
			case HttpStatus.SC_OK:
				showDialog(DIALOG_INVALID_DATA);
				break;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				if (response.rawResponse != null && response.rawResponse.contains("Max login attempts")) {
					showDialog(DIALOG_MAX_LOGIN_ATTEMPTS);
				}
				else {
					showDialog(DIALOG_LOGIN_ERROR);
				}
				break;
			default:
				showDialog(DIALOG_LOGIN_ERROR);
				break;
			}
		}
	}

}
