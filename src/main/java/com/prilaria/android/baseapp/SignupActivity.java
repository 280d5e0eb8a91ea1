/*
 * Collects a newsletter signup: an email address, an opt-in checkbox and, when the enable_date
 * setting is on, a picked date and time. With the box unchecked, the signup button records that
 * the page is done and opens the start module. With it checked, the date and email are checked,
 * the submit link is built and handed to NewsletterSignupTask, and a progress dialog stays up
 * until setResponse gets the result. Success goes to ThankYouActivity; a network failure saves the
 * link for a later post and also goes there; any other error shows a message and keeps the form.
 * The picked date and the submit link sit in static fields, so they outlive a re-run of setupView.
 */
package com.prilaria.android.baseapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.prilaria.android.baseapp.helpers.NewsletterSignupTask;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.wtebaby.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SignupActivity extends ModuleActivity implements NewsletterSignupTask.Listener {


    protected EditText emailEditText;

    /**
     * Static, so setResponse can still read the link built at submit time and store it for a later
     * post when the network fails.
     */
    protected static String submitString;

    protected CheckBox signupFreeCheckBox;

    protected RelativeLayout dateButton;

    protected TextView dateLabel;

    /**
     * Date dialog, built on the first tap of the date button and reused on later taps, so its
     * pickers keep the last chosen values.
     */
    protected AlertDialog alert;

    /**
     * Picked date as yyyy-MM-dd, sent with the signup; stays null until OK is tapped in the date
     * dialog, and the signup button treats null as no date chosen.
     */
    private static String dateString;

    /**
     * Picked date and time in display form; static so a re-run of setupView shows it in the label
     * instead of the button text.
     */
    protected static String formattedDate;

    // dialog constants
    private static final int DIALOG_SIGNING_UP = 0;
    private static final int DIALOG_NETWORK_ERROR = 1;
    private static final int DIALOG_ERROR = 2;
    /**
     * Shown by the signup button when the email lacks an '@' followed somewhere later by a '.'.
     */
    private static final int DIALOG_BAD_EMAIL = 3;
    /**
     * Shown when dates are enabled but no date has been picked yet.
     */
    private static final int DIALOG_NO_DOB = 4;

    /**
     * Application-level preference key set to true once the user has either opted out or finished
     * the signup.
     */
    public static final String NEWSLETTER_SIGNUP_IGNORE = "NEWSLETTER_SIGNUP_IGNORE";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The about module's name is set as this screen's preference set before super.onCreate
        // runs with the signup layout; the settings read below come from that set.
        super.setModulePrefSetName(BaseApplication.getInstance().getAboutModulePname());
        super.onCreate(savedInstanceState, R.layout.signup, "newsletter_setting_name");
        // Reports the page with the 'omniture' and 'channel' settings, each empty when missing.
        BaseApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""), getSbdSettings().getString(getActivityPrefSet(), "channel", ""));

        setupView();

    }


    /** Set up the view. */
    protected void setupView() {

        EditText emailEditText = (EditText)this.findViewById(R.id.enter_email);
        SbdActivityHelper.setTextViewStyledText(this, emailEditText, "", "input_font", "input_font_color", "input_font_size");

        TextView enterEmailLabel = (TextView)findViewById(R.id.enter_email_label);
        SbdActivityHelper.setTextViewStyledText(this, enterEmailLabel, getSbdSettings().getString(getActivityPrefSet(), "instructions_text", ""), "instructions_font", "instructions_font_color", "instructions_font_size");

        // Footer and banner images are optional: any failure to find the view or resolve the
        // drawable name is caught and the image is left as laid out.
        try{
            ImageView footerImage = (ImageView)this.findViewById(R.id.footer_image);
            String resourceName = getHelper().getString("footer", null);
            int resId = BaseApplication.getResourceFromDrawableName(resourceName, this);

            footerImage.setImageResource(resId);
        } catch (Exception e){

        }
        try{
            ImageView bannerImage = (ImageView)this.findViewById(R.id.banner);
            String resourceName = getHelper().getString("banner_image", null);
            int resId = BaseApplication.getResourceFromDrawableName(resourceName, this);

            bannerImage.setImageResource(resId);
        } catch (Exception e){

        }
        // Date row setup; an exception here is printed and the rest of the form is still built.
        try{


            dateButton = (RelativeLayout) findViewById(R.id.date_button);
            dateLabel = (TextView) findViewById(R.id.date_label);

            // With enable_date off, which is the default, both date views are hidden and the
            // signup button skips the date check.
            if (getSbdSettings().getBoolean(getActivityPrefSet(), "enable_date", false)) {

                String resourceName = getHelper().getString("set_date_button_image", "");
                int resId = BaseApplication.getResourceFromDrawableName(resourceName, this);

                dateButton.setBackgroundResource(resId);

                final String setBabyText = getHelper().getString("set_date_button_text", "");
                Log.i("TESTING","date=" + formattedDate);
                // Shows the last picked date if there is one, else the button text; after a pick
                // the label reads 'Date:' followed by the formatted date and time.
                dateLabel.setText((formattedDate != null)?"Date:      "+formattedDate:setBabyText);

                dateButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(final View v) {
                        final Drawable d = v.getBackground();
                        // Press feedback: a MULTIPLY filter with half-alpha white darkens the
                        // background, and the posted runnable clears it 100 ms later on the UI
                        // thread.
                        d.setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
                        v.setBackgroundDrawable(d);

                        new Handler().postDelayed(new Runnable() {

                            public void run() {
                                d.clearColorFilter();
                                v.setBackgroundDrawable(d);
                            }
                        }, 100);

                        final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        // Built once; a later tap, even after setupView re-runs, shows the same
                        // dialog with its earlier picker values.
                        if (alert == null) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);

                            builder.setTitle(setBabyText);


                            View dialogView = vi.inflate(R.layout.date_time_picker_dialog, null);
                            final DatePicker dp = (DatePicker) dialogView.findViewById(R.id.date_picker);
                            final TimePicker tp = (TimePicker) dialogView.findViewById(R.id.time_picker);

                            builder.setView(dialogView);


                            final DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {

                                public void onClick(final DialogInterface dialogInterface, final int i) {
                                    // Starts from the current time, so seconds and milliseconds
                                    // come from now, then overwrites day, month, year, hour and
                                    // minute from the pickers; setYear takes the year minus 1900
                                    // and the picker month is already zero-based, as
                                    // java.util.Date expects.
                                    final Date date = new Date();
                                    date.setDate(dp.getDayOfMonth());
                                    date.setMonth(dp.getMonth());
                                    date.setYear(dp.getYear() - 1900);
                                    date.setHours(tp.getCurrentHour());
                                    date.setMinutes(tp.getCurrentMinute());
                                    // Display form: weekday, month name, day, year and 12-hour
                                    // time with AM or PM, in the default locale.
                                    final SimpleDateFormat formatter = new SimpleDateFormat("E MMM d, yyyy hh:mm a");
                                    formattedDate = formatter.format(date);

                                    if (formattedDate != null) {
                                        dateLabel.setText("Date:      " + formattedDate);
                                    }



                                    final SimpleDateFormat submitDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                                    // Submitted form; once this is non-null the signup button
                                    // passes the date check.
                                    dateString = submitDateFormatter.format(date);

                                }
                            };

                            builder.setPositiveButton("Ok", okClickListener);
                            // Cancel only closes the dialog, leaving any earlier pick in place.
                            builder.setNegativeButton("Cancel", null);
                            alert = builder.create();
                        }
                        alert.show();
                    }
                });
            } else {
                dateButton.setVisibility(View.GONE);
                dateLabel.setVisibility(View.GONE);
            }

        } catch (Exception e){
            e.printStackTrace();

        }


        // Content image, free-email text and signup button are set outside any try block, so a
        // failure here stops the rest of setupView.
        ImageView contentImage = (ImageView)this.findViewById(R.id.content_image);
        String resourceName = getHelper().getString("content_image", null);
        int resId = BaseApplication.getResourceFromDrawableName(resourceName, this);

        contentImage.setImageResource(resId);


        TextView freeEmailLabel = (TextView)findViewById(R.id.free_email_label);
        freeEmailLabel.setText(getHelper().getString("free_email_text", null));

        signupFreeCheckBox = (CheckBox)findViewById(R.id.signup_free_southdiet);

        signupFreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }});



        // setup signup button
        Button signUpButton = (Button)findViewById(R.id.signup_button);
        resourceName = getHelper().getString("signup_button", null);
        resId = BaseApplication.getResourceFromDrawableName(resourceName, this);
        signUpButton.setBackgroundResource(resId);


        signUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final Drawable d = v.getBackground();
                // Same 100 ms press feedback as the date button.
                d.setColorFilter(Color.argb(127, 255, 255, 255), PorterDuff.Mode.MULTIPLY);
                v.setBackgroundDrawable(d);

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        d.clearColorFilter();
                        v.setBackgroundDrawable(d);
                    }
                }, 100);


                // Unchecked box means the user opts out: the page is marked done and the start
                // module opens in place of this screen.
                if (!signupFreeCheckBox.isChecked()) {

                    markEmailSignupIgnore();
                    // Builds the start module name from the start_page_index setting, for example
                    // index 2 gives 'module_v2_2', and 'module_v2_0' when the setting is missing.
                    final String modulePname = String.format("module_v2_%d", SbdActivityHelper.getSbdSettings().getApplicationPrefSet().getInt("start_page_index", 0));
                    final Class<?> klass = SbdActivityHelper.getActivityClassForModule(modulePname);
                    final Intent intent = new Intent(SignupActivity.this, klass);
                    intent.putExtra("module_pname", modulePname);
                    startActivity(intent);
                    finishWithoutTransition();


                } else {

                    // enable_date is read again at click time, so the date check follows the
                    // current setting.
                    if (getSbdSettings().getBoolean(getActivityPrefSet(), "enable_date", false) && dateString == null) {
                        showDialog(DIALOG_NO_DOB);
                    } else {

                        boolean validEmail = true;
                        String email = emailEditText.getText().toString();
                        int at = email.indexOf("@");
                        if (at >= 0) {
                            int period = email.indexOf(".", at);
                            if (period < 0)
                                validEmail = false;
                        } else
                            validEmail = false;

                        if (!validEmail) {
                            showDialog(DIALOG_BAD_EMAIL);
                        } else {

                            StringBuffer copy;
                            // The newsletter_submit_link template is filtered with the trimmed
                            // email, plus the yyyy-MM-dd date when dates are enabled, as its
                            // arguments.
                            if (getSbdSettings().getBoolean(getActivityPrefSet(), "enable_date", false)) {
                                copy = new AboutActivity.IosStringFormatFilter(
                                        getSbdSettings().getString(getActivityPrefSet(), "newsletter_submit_link", ""),
                                        new String[] { emailEditText.getText().toString().trim(), dateString }).filter();
                            } else {
                                copy = new AboutActivity.IosStringFormatFilter(
                                        getSbdSettings().getString(getActivityPrefSet(), "newsletter_submit_link", ""),
                                        new String[] { emailEditText.getText().toString().trim() }).filter();
                            }

                            submitString = copy.toString();

                            final NewsletterSignupTask signupTask = new NewsletterSignupTask(SignupActivity.this);

                            // The progress dialog is shown before the task starts and cannot be
                            // cancelled, so it stays until setResponse removes it.
                            showDialog(DIALOG_SIGNING_UP);
                            signupTask.execute(submitString);
                        }

                    }
                }
            }

        });


            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        ((ScrollView)findViewById(R.id.scroll_view)).fullScroll(ScrollView.FOCUS_DOWN);
                    } catch (final Exception e) {

                    }
                }
            }, 500);


    }

    /**
     * Records in the application-wide preferences that the signup page is done; commit writes
     * synchronously before the screen changes.
     */
    private void markEmailSignupIgnore() {
        final SharedPreferences preferences = getSbdSettings().getApplicationPrefSet();
        preferences.edit().putBoolean(NEWSLETTER_SIGNUP_IGNORE, true).commit();




    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;



        // Called by showDialog the first time each id is shown; the activity keeps that dialog and
        // shows it again on later calls until removeDialog discards it, as setResponse does for
        // the progress dialog.
        switch(id) {
            case DIALOG_SIGNING_UP:

                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setCancelable(false);
                progress.setIndeterminate(true);
                progress.setMessage("Sending...");
                break;
            case DIALOG_NETWORK_ERROR:
                dialog = new AlertDialog.Builder(this)
                        .setMessage("Network Status - This feature requires a wifi or wireless connection to the internet.")
                        .setPositiveButton("OK", null)
                        .create();
                break;
            case DIALOG_ERROR:
                dialog = new AlertDialog.Builder(this)
                        .setMessage("Signup unsuccessful. Check your data and try again.")
                        .setPositiveButton("OK", null)
                        .create();
                break;
            case DIALOG_BAD_EMAIL:
                dialog = new AlertDialog.Builder(this)
                .setMessage("Please enter a valid email address.")
                .setPositiveButton("OK", null)
                .create();
                break;

            case DIALOG_NO_DOB:
                dialog = new AlertDialog.Builder(this)
                .setMessage("Please select your baby's birth date.")
                .setPositiveButton("OK", null)
                .create();
                break;

            default:
                // Ids not listed here are left to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    public boolean handleBackButton() {
        return false;
    }


    @Override
    public boolean showAds() {
        return false;
    }


    @Override
    public void setResponse(NewsletterSignupTask.Response response) {


        // Dismisses and discards the progress dialog whatever the result, so the next submit gets
        // a fresh one; success then needs a non-null response with no error flag whose raw text
        // contains '>0</string>'.
        removeDialog(DIALOG_SIGNING_UP);
          // check result code
        if (response != null && !response.error && response.rawResponse.contains(">0</string>")) {

            markEmailSignupIgnore();// indicate we should not display email signup page

            Intent thanksIntent = new Intent(this, ThankYouActivity.class);
            startActivity(thanksIntent);
            finishWithoutTransition();

        } else {
            // A null response counts as a network failure: the submit link and a needs-post flag
            // are saved, the page is marked done, the thank-you screen opens and the application
            // is asked to check for the pending post.
            if (response == null || response.networkError) {
                final SharedPreferences preferences = getSbdSettings().getApplicationPrefSet();
                preferences.edit().putString("newsletter_submit_string", submitString).commit();
                preferences.edit().putBoolean("newsletter_needs_post", true).commit();
                markEmailSignupIgnore(); // indicate we should not display email signup page
              Intent thanksIntent = new Intent(this, ThankYouActivity.class);
              startActivity(thanksIntent);
              BaseApplication.getInstance().checkNeedsNewsLetterPost();
              finishWithoutTransition();
            } else {
                // error detected
                showDialog(DIALOG_ERROR);
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Handles the change in place of a restart: the layout is inflated again and setupView
        // rebuilds views and listeners from the static date and link fields, while the cached date
        // dialog is reused.
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.signup);
        setupView();    }

}
