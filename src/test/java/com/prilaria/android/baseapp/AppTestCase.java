package com.prilaria.android.baseapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaria.android.baseapp.templates.ActivityTrackerHelper;
import com.prilaria.android.wtebaby.R;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import forumserver.ForumServer;

/**
 * Runs the app under Robolectric the way the launcher starts it, with the forum server stand-in
 * on the port the settings name. Resets the statics a new process would start without.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    protected ForumServer server;

    protected ForumServer startServer() throws Exception {
        server = new ForumServer(8089, new File("stubs/server/forum-seed.txt"));
        server.start();
        return server;
    }

    protected void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @After
    public void resetProcess() throws Exception {
        stopServer();
        // Pausing stops each screen's ad refreshes, which would otherwise run on into later tests.
        for (ActivityController<? extends Activity> controller : controllers.values()) {
            controller.pause();
        }
        idle();
        controllers.clear();
        resetStatics();
        setStatic(BaseApplication.class, "instance", null);
    }

    /** What a new process starts without: the settings built from the stored prefs, and the statics. */
    protected static void restartProcess() throws Exception {
        Field settings = BaseApplication.class.getDeclaredField("sbdSettings");
        settings.setAccessible(true);
        settings.set(BaseApplication.getInstance(), null);
        resetStatics();
    }

    private static void resetStatics() throws Exception {
        setStatic(BaseApplication.class, "currentTabPname", null);
        setStatic(BaseApplication.class, "currentTabActivity", null);
        setStatic(BaseApplication.class, "currentTabSubActivity", null);
        BaseApplication.topicsSelected = true;
        setStatic(SignupActivity.class, "dateString", null);
        setStatic(SignupActivity.class, "formattedDate", null);
        ActivityTrackerHelper.setResetOnActivityCount(0);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity the launcher names, and returns the screen it opens. */
    protected Activity launch() {
        Context context = context();
        Activity splash = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        assertTrue(splash.isFinishing());
        return next(splash);
    }

    /** Launches the app, declining the newsletter when it is offered, which opens the start module. */
    protected Activity openStartModule() {
        Activity screen = launch();
        if (!(screen instanceof SignupActivity)) {
            return screen;
        }
        screen.findViewById(R.id.signup_button).performClick();
        return next(screen);
    }

    /** Taps the tab of the given module in a module screen's tab bar, and returns its screen. */
    protected static Activity openTab(Activity from, int module) {
        ((ViewGroup) from.findViewById(R.id.tab_buttons)).getChildAt(module).performClick();
        return next(from);
    }

    protected static Activity start(Intent intent) {
        Activity screen = startWithoutTimePassing(intent);
        idle();
        return screen;
    }

    /** Starts a screen without moving the clock on, so that nothing it delays has run yet. */
    protected static Activity startWithoutTimePassing(Intent intent) {
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void pause(Activity activity) {
        controllers.get(activity).pause();
    }

    protected static void resume(Activity activity) {
        controllers.get(activity).resume();
        idle();
    }

    /**
     * Turns the device a quarter, and returns the screen that shows then: the same one where the
     * manifest lets it handle the turn, else the new one that replaces it.
     */
    protected static Activity turn(Activity activity) {
        ActivityController<? extends Activity> controller = controllers.get(activity);
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Brings a screen back to the front, as when the one it opened closes. */
    protected static void backTo(Activity activity) {
        pause(activity);
        resume(activity);
    }

    /** Opens the Newborns forum from the Forum tab; the server must be running. */
    protected PostsActivity openNewbornsForum() throws Exception {
        return openForum(0);
    }

    /** Opens the forum at the given row of the Forum tab; the server must be running. */
    protected PostsActivity openForum(int row) throws Exception {
        ForumsActivity forums = (ForumsActivity) openTab(openStartModule(), 2);
        waitFor(() -> forums.getListAdapter().getCount() == 3);
        click(forums.getListView(), row);
        PostsActivity posts = (PostsActivity) next(forums);
        waitFor(() -> posts.getListAdapter().getCount() > 0);
        return posts;
    }

    /** Hands the result a finished screen set back to the screen that opened it. */
    protected static void returnResult(Activity finished, Activity opener) {
        assertTrue(finished.isFinishing());
        shadowOf(opener).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills in and sends the login form, then waits until it closes or shows a dialog. */
    protected static void logIn(ForumLoginActivity login, String email, String password, boolean remember) throws InterruptedException {
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, password);
        ((CheckBox) login.findViewById(R.id.login_remember_me)).setChecked(remember);
        int dialogs = ShadowDialog.getShownDialogs().size();
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> login.isFinishing() || ShadowDialog.getShownDialogs().size() > dialogs + 1);
    }

    /** Logs Mia in, remembered, through the topics list's login button. */
    protected static void logInFromTopics(PostsActivity posts) throws InterruptedException {
        posts.findViewById(R.id.login_button).performClick();
        logIn((ForumLoginActivity) next(posts), "mia@example.com", "babysteps", true);
    }

    /** Opens the newest topic and waits for its messages. */
    protected static PostDescriptionActivity openNewestThread(PostsActivity posts, int messages) throws InterruptedException {
        click(posts.getListView(), 0);
        PostDescriptionActivity thread = (PostDescriptionActivity) next(posts);
        waitFor(() -> thread.getListAdapter().getCount() == messages);
        return thread;
    }

    /** Taps a button of the alert shown last. */
    protected static void tapDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Starts the screen that the given one opened last. */
    protected static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        return start(intent);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Runs the main looper until the condition holds, as background tasks hand back results. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    protected static boolean dialogShown(String message) {
        try {
            return message.equals(dialogMessage());
        } catch (AssertionError noDialog) {
            return false;
        }
    }

    /** The message of the alert shown last; progress spinners are passed over. */
    protected static String dialogMessage() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!(shown.get(i) instanceof ProgressDialog)) {
                return ((TextView) shown.get(i).findViewById(android.R.id.message)).getText().toString();
            }
        }
        throw new AssertionError("no dialog");
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row the list shows at the given position. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static void click(ListView list, int position) {
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
    }
}
