/*
 * Robolectric tests of the forum login flow: opening the login screen from the newborns forum,
 * remembered and unremembered logins across process restarts, logout with its confirmation dialog,
 * refusal and lockout after wrong passwords, the network dialog when offline, and how
 * ForumLoginActivity judges a raw login response. The first three tests run against the local test
 * server started by startServer. The last two build the login screen straight from an Intent
 * naming module_v2_2, and the final one skips the network by handing ForumsLoginTask.Response
 * objects to setResponse. Login state is checked both through SbdSettings and through the
 * application preference set where the login id and username are stored.
 */
package com.prilaria.android.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.prilaria.android.baseapp.helpers.ForumsLoginTask;
import com.prilaria.android.wtebaby.R;

import org.junit.Test;

public class LoginTest extends AppTestCase {

    /**
     * The exact dialog texts the tests compare against, so a change in the app's wording must be
     * copied here too.
     */
    private static final String NOT_RECOGNIZED = "Sorry, your email or password have not been recognized by our system.";
    private static final String LOCKED = "You have attempted to log in too many times unsuccessfully. For your security, we are blocking this email address for the next hour.";
    private static final String NETWORK = "Network Status - This feature requires a wifi or wireless connection to the internet.";

    /**
     * The preference set that holds forumLoginId and forumUsername, read to see what a login or a
     * failure wrote.
     */
    private static SharedPreferences applicationPrefs() {
        return BaseApplication.getInstance().getSbdSettings().getApplicationPrefSet();
    }

    /**
     * Taps the login button on the topics screen and takes the activity started from it, which
     * must be the login screen or the cast fails.
     */
    private static ForumLoginActivity openLogin(PostsActivity posts) {
        posts.findViewById(R.id.login_button).performClick();
        return (ForumLoginActivity) next(posts);
    }

    /**
     * The resource id the login button's drawable was built from, used to tell the login image
     * from the logout image after each change of state.
     */
    private static int loginImage(PostsActivity posts) {
        return shadowOf(((ImageView) posts.findViewById(R.id.login_button)).getDrawable()).getCreatedFromResId();
    }

    private static int drawable(String name) {
        return BaseApplication.getResourceFromDrawableName(name, context());
    }

    @Test
    public void aRememberedLoginLastsUntilLogoutAndLogoutLastsAcrossRestarts() throws Exception {
        startServer();
        PostsActivity posts = openNewbornsForum();
        ForumLoginActivity login = openLogin(posts);
        // With remember set, the id 1001 and the email are written to the preferences and the
        // screen finishes with RESULT_OK.
        logIn(login, "mia@example.com", "babysteps", true);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("1001", applicationPrefs().getString("forumLoginId", null));
        assertEquals("mia@example.com", applicationPrefs().getString("forumUsername", null));
        backTo(posts);
        assertEquals(drawable("logout_button"), loginImage(posts));

        // Still being logged in after the restart shows the login was read back from storage
        // rather than held in memory.
        restartProcess();
        posts = openNewbornsForum();
        assertTrue(BaseApplication.getInstance().getSbdSettings().isUserLoggedIn());
        assertEquals("1001", BaseApplication.getInstance().getSbdSettings().getForumUserLoginId());

        posts.findViewById(R.id.login_button).performClick();
        assertEquals("Are you sure you want to logout?", dialogMessage());
        // Confirming the logout dialog clears the login and swaps the button back to the login
        // image, and the second restart shows the cleared state was stored as well.
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(BaseApplication.getInstance().getSbdSettings().isUserLoggedIn());
        assertEquals(drawable("login_button"), loginImage(posts));

        restartProcess();
        openNewbornsForum();
        assertFalse(BaseApplication.getInstance().getSbdSettings().isUserLoggedIn());
    }

    @Test
    public void aLoginNotRememberedLastsForThisRunOnly() throws Exception {
        startServer();
        ForumLoginActivity login = openLogin(openNewbornsForum());
        // Without remember the login still holds for this run (id 1002), but nothing survives
        // restartProcess.
        logIn(login, "sam@example.com", "nightfeed", false);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(BaseApplication.getInstance().getSbdSettings().isUserLoggedIn());
        assertEquals("1002", BaseApplication.getInstance().getSbdSettings().getForumUserLoginId());

        restartProcess();
        openNewbornsForum();
        assertFalse(BaseApplication.getInstance().getSbdSettings().isUserLoggedIn());
    }

    @Test
    public void wrongPasswordsAreRefusedThenLockedOutAndAFailureClearsTheStoredLogin() throws Exception {
        startServer();
        PostsActivity posts = openNewbornsForum();
        logIn(openLogin(posts), "mia@example.com", "babysteps", true);
        posts.findViewById(R.id.login_button).performClick();
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);

        ForumLoginActivity login = openLogin(posts);
        // After logout the email field is filled with the last username, so only the password
        // needs typing.
        assertEquals("mia@example.com", ((EditText) login.findViewById(R.id.login_email)).getText().toString());
        logIn(login, "mia@example.com", "wrong", true);
        assertFalse(login.isFinishing());
        assertEquals(NOT_RECOGNIZED, dialogMessage());
        // A refused login empties the stored username and sets the id to "0", which wipes the
        // remembered login.
        assertEquals("", applicationPrefs().getString("forumUsername", null));
        assertEquals("0", applicationPrefs().getString("forumLoginId", null));

        // After three wrong passwords in total, the right one is still refused with the lockout
        // message, so a correct password does not lift the lock.
        logIn(login, "mia@example.com", "wrong", true);
        logIn(login, "mia@example.com", "wrong", true);
        logIn(login, "mia@example.com", "babysteps", true);
        assertEquals(LOCKED, dialogMessage());
        assertFalse(login.isFinishing());
    }

    @Test
    public void withoutTheServerLoginShowsTheNetworkDialog() throws Exception {
        // No startServer here, so the login request cannot connect and the network dialog appears
        // instead of a refusal.
        openStartModule();
        ForumLoginActivity login = (ForumLoginActivity) start(new Intent(context(), ForumLoginActivity.class).putExtra("module_pname", "module_v2_2"));
        logIn(login, "mia@example.com", "babysteps", true);
        assertEquals(NETWORK, dialogMessage());
    }

    @Test
    public void loginResponsesAreCheckedForStatusAndId() {
        openStartModule();
        ForumLoginActivity login = (ForumLoginActivity) start(new Intent(context(), ForumLoginActivity.class).putExtra("module_pname", "module_v2_2"));
        // A null response, an id of 0 and a 500 with any other body all give the not-recognized
        // dialog, and only a 500 whose body is "Max login attempts reached" gives the lockout
        // text.
        login.setResponse(null);
        assertEquals(NOT_RECOGNIZED, dialogMessage());
        login.setResponse(response(200, " 0\n"));
        assertEquals(NOT_RECOGNIZED, dialogMessage());
        login.setResponse(response(500, "Internal error"));
        assertEquals(NOT_RECOGNIZED, dialogMessage());
        login.setResponse(response(500, "Max login attempts reached"));
        assertEquals(LOCKED, dialogMessage());
        assertFalse(login.isFinishing());

        ((CheckBox) login.findViewById(R.id.login_remember_me)).setChecked(true);
        // The whitespace and CRLF around the id are stripped, so " 1001\r\n" is stored as "1001",
        // and with remember ticked the screen finishes.
        login.setResponse(response(200, " 1001\r\n"));
        assertTrue(login.isFinishing());
        assertEquals("1001", applicationPrefs().getString("forumLoginId", null));
    }

    /**
     * Builds a response as a finished task would report it, with error set for every status except
     * 200; for example, 500 gives error=true.
     */
    private static ForumsLoginTask.Response response(int status, String body) {
        ForumsLoginTask.Response response = new ForumsLoginTask.Response();
        response.responseStatusCode = status;
        response.rawResponse = body;
        response.error = status != 200;
        return response;
    }
}
