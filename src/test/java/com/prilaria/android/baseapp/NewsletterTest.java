/*
 * Robolectric tests of the newsletter signup screen shown at launch: the required birth date and
 * email checks, a successful signup that leads through the thank-you screen to the tips module,
 * and an offline signup that is stored in preferences and sent on the next start. Each server call
 * is counted through server.hits("/newsletter"), so the tests show which paths reach the network
 * and how often.
 */
package com.prilaria.android.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import com.prilaria.android.wtebaby.R;

import org.junit.Test;

public class NewsletterTest extends AppTestCase {

    private static final String BAD_EMAIL = "Please enter a valid email address.";

    private static SharedPreferences applicationPrefs() {
        return BaseApplication.getInstance().getSbdSettings().getApplicationPrefSet();
    }

    /** Opens the signup, ticks "sign me up" and picks the baby's birth date. */
    private SignupActivity signupWithDate() {
        // Calls launch() on every use, so each call of this helper starts from a new
        // SignupActivity.
        SignupActivity signup = (SignupActivity) launch();
        ((CheckBox) signup.findViewById(R.id.signup_free_southdiet)).setChecked(true);
        signup.findViewById(R.id.date_button).performClick();
        ((DatePicker) signup.alert.findViewById(R.id.date_picker)).updateDate(2026, 2, 14);
        signup.alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return signup;
    }

    private static void signUp(SignupActivity signup, String email) {
        ((EditText) signup.findViewById(R.id.enter_email)).setText(email);
        signup.findViewById(R.id.signup_button).performClick();
    }

    @Test
    public void aSignupIsSentAndThanksLeadToTheStartModule() throws Exception {
        startServer();
        SignupActivity signup = (SignupActivity) launch();
        assertEquals("Get a free weekly email about your baby's development. Enter your email address:", text(signup, R.id.enter_email_label));
        assertEquals("Set your baby's birth date", text(signup, R.id.date_label));
        assertEquals("Yes, sign me up for the free weekly newsletter", text(signup, R.id.free_email_label));
        ((CheckBox) signup.findViewById(R.id.signup_free_southdiet)).setChecked(true);
        signUp(signup, "mum@example.com");
        // With the box ticked but no date chosen, the date check fires before any request is made.
        assertEquals("Please select your baby's birth date.", dialogMessage());

        signup = signupWithDate();
        assertTrue(text(signup, R.id.date_label).startsWith("Date:      Sat Mar 14, 2026"));
        // Spaces around the address do not fail validation, and the signup goes through with one
        // request.
        signUp(signup, " mum@example.com ");
        waitFor(signup::isFinishing);
        assertEquals(1, server.hits("/newsletter"));
        Activity thanks = next(signup);
        assertTrue(thanks instanceof ThankYouActivity);
        assertEquals("Thank you! Your first newsletter is on its way.", text(thanks, R.id.enter_email_label));

        thanks.findViewById(R.id.get_started_button).performClick();
        assertTrue(next(thanks) instanceof TipsActivity);
        // Once a signup has succeeded, launching again goes straight to the tips module instead of
        // the signup screen.
        assertTrue(launch() instanceof TipsActivity);
    }

    @Test
    public void withoutTheServerTheSignupIsKeptAndSentOnTheNextStart() throws Exception {
        // No startServer yet, so the request fails, but the user still reaches the thank-you
        // screen.
        SignupActivity signup = signupWithDate();
        signUp(signup, "mum@example.com");
        waitFor(signup::isFinishing);
        assertTrue(next(signup) instanceof ThankYouActivity);
        // The failed request is kept as the newsletter_needs_post flag plus the full request URL,
        // so it can be sent again later.
        assertTrue(applicationPrefs().getBoolean("newsletter_needs_post", false));
        assertEquals("http://localhost:8089/newsletter?email=mum@example.com&birth_date=2026-03-14",
                applicationPrefs().getString("newsletter_submit_string", null));

        startServer();
        restartProcess();
        assertTrue(launch() instanceof TipsActivity);
        // The stored request goes out after the restart and the flag is cleared, with exactly one
        // hit on the server.
        waitFor(() -> !applicationPrefs().getBoolean("newsletter_needs_post", true));
        assertEquals(1, server.hits("/newsletter"));
    }

    @Test
    public void emailsNeedAnAtAndALaterDotAndTheServerMustAnswerZero() throws Exception {
        startServer();
        SignupActivity signup = signupWithDate();
        // Each of these is refused locally: one has no @, one has no dot after the @, and one has
        // a dot only before the @. None of them reach the server.
        for (String email : new String[] { "mum.example.com", "mum@example", "first.last@example" }) {
            signUp(signup, email);
            assertEquals(email, BAD_EMAIL, dialogMessage());
            tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals(0, server.hits("/newsletter"));

        // "mum@.com" has an @ and a dot after it, so it passes the local check and is refused only
        // by the server's answer.
        signUp(signup, "mum@.com");
        waitFor(() -> dialogShown("Signup unsuccessful. Check your data and try again."));
        assertFalse(signup.isFinishing());
        // After that failure the screen stays open, the signup is not marked to be ignored, and
        // the date button is still shown for another try.
        assertFalse(applicationPrefs().getBoolean(SignupActivity.NEWSLETTER_SIGNUP_IGNORE, false));
        assertEquals(View.VISIBLE, signup.findViewById(R.id.date_button).getVisibility());
    }
}
