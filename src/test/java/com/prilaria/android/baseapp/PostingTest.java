package com.prilaria.android.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.prilaria.android.baseapp.helpers.ForumsPostTopicTask;
import com.prilaria.android.wtebaby.R;

import org.junit.Test;

public class PostingTest extends AppTestCase {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void logIn(ForumLoginActivity login) throws Exception {
        type(login, R.id.login_email, "mia@example.com");
        type(login, R.id.login_password, "babysteps");
        ((CheckBox) login.findViewById(R.id.login_remember_me)).setChecked(true);
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
    }

    @Test
    public void aNewTopicAsksForLoginThenPostsAndLeadsTheReloadedList() throws Exception {
        startServer();
        PostsActivity posts = openNewbornsForum();
        posts.findViewById(R.id.post_new_topic_button).performClick();
        PostNewActivity editor = (PostNewActivity) next(posts);
        Spinner folders = editor.findViewById(R.id.post_folder);
        assertEquals(3, folders.getCount());
        assertEquals("Feeding", folders.getItemAtPosition(1));
        folders.setSelection(1);

        type(editor, R.id.post_message, "Which size do you use?\nOurs is too big.");
        editor.findViewById(R.id.post_button).performClick();
        assertEquals("Please fill in all the required fields before posting.", dialogMessage());

        type(editor, R.id.post_topic, "Sleep sacks");
        editor.findViewById(R.id.post_button).performClick();
        ForumLoginActivity login = (ForumLoginActivity) next(editor);
        assertEquals("You must be logged in to post a topic.", dialogMessage());
        logIn(login);
        returnResult(login, editor);
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        returnResult(editor, posts);
        ListView topics = posts.getListView();
        waitFor(() -> "Sleep sacks".equals(text(row(topics, 0), R.id.item_title)));
        assertEquals(20 + 1, topics.getAdapter().getCount());

        click(topics, 0);
        PostDescriptionActivity thread = (PostDescriptionActivity) next(posts);
        waitFor(() -> thread.getListAdapter().getCount() == 1);
        assertEquals("Which size do you use?\nOurs is too big.", text(row(thread.getListView(), 0), R.id.post_description));
    }

    @Test
    public void aReplyGoesToTheThreadWhichReloadsWithIt() throws Exception {
        startServer();
        PostsActivity posts = openNewbornsForum();
        posts.findViewById(R.id.login_button).performClick();
        logIn((ForumLoginActivity) next(posts));
        click(posts.getListView(), 0);
        PostDescriptionActivity thread = (PostDescriptionActivity) next(posts);
        ListView messages = thread.getListView();
        waitFor(() -> messages.getAdapter().getCount() == 3);

        row(messages, 1).findViewById(R.id.reply_button).performClick();
        PostNewReplyActivity reply = (PostNewReplyActivity) next(thread);
        RadioButton author = reply.findViewById(R.id.author_radio);
        assertEquals("Sam", author.getText().toString());
        assertTrue(author.isChecked());
        ((RadioButton) reply.findViewById(R.id.all_radio)).setChecked(true);
        type(reply, R.id.reply, "Thanks!\nWe will try it.");
        reply.findViewById(R.id.post_button).performClick();
        waitFor(reply::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());

        returnResult(reply, thread);
        waitFor(() -> messages.getAdapter().getCount() == 4);
        assertEquals("Thanks!\nWe will try it.", text(row(messages, 3), R.id.post_description));
        assertEquals("From: Mia", text(row(messages, 3), R.id.author));
    }

    @Test
    public void onlyTheExactSuccessAnswerCountsAsPosted() throws Exception {
        openStartModule();
        PostNewActivity editor = (PostNewActivity) start(new android.content.Intent(context(), PostNewActivity.class)
                .putExtra("module_pname", "module_v2_2"));
        editor.setResponse(answer("{\"success\": \"true\"}"));
        assertEquals("Creating new post failed. Check your network connection and try again.", dialogMessage());
        editor.setResponse(answer("{\"success\":\"false\"}"));
        assertFalse(editor.isFinishing());
        editor.setResponse(answer("{\"success\":\"true\"}"));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    @Test
    public void aReplyThatCannotReachTheServerShowsTheNetworkDialog() throws Exception {
        startServer();
        PostsActivity posts = openNewbornsForum();
        posts.findViewById(R.id.login_button).performClick();
        logIn((ForumLoginActivity) next(posts));
        click(posts.getListView(), 0);
        PostDescriptionActivity thread = (PostDescriptionActivity) next(posts);
        waitFor(() -> thread.getListAdapter().getCount() == 3);
        row(thread.getListView(), 0).findViewById(R.id.reply_button).performClick();
        PostNewReplyActivity reply = (PostNewReplyActivity) next(thread);
        stopServer();
        type(reply, R.id.reply, "Hello");
        reply.findViewById(R.id.post_button).performClick();
        waitFor(() -> dialogShown("Network Status - This feature requires a wifi or wireless connection to the internet."));
        assertFalse(reply.isFinishing());
    }

    private static ForumsPostTopicTask.Response answer(String body) {
        ForumsPostTopicTask.Response response = new ForumsPostTopicTask.Response();
        response.responseStatusCode = 200;
        response.rawResponse = body;
        return response;
    }
}
