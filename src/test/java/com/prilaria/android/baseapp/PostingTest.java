/*
 * Robolectric tests of posting to the forum: a new topic that first has to go through login, a
 * reply that reloads its thread, how PostNewActivity judges the raw answer, and a reply sent after
 * the server has stopped. Results move back between screens with returnResult(child, parent). Each
 * step then checks how the parent reacts, whether by posting the held topic or by reloading its
 * list.
 */
package com.prilaria.android.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.prilaria.android.baseapp.helpers.ForumsPostTopicTask;
import com.prilaria.android.wtebaby.R;

import org.junit.Test;

public class PostingTest extends AppTestCase {

    @Test
    public void aNewTopicAsksForLoginThenPostsAndLeadsTheReloadedList() throws Exception {
        startServer();
        PostsActivity posts = openForum(1);
        posts.findViewById(R.id.post_new_topic_button).performClick();
        PostNewActivity editor = (PostNewActivity) next(posts);
        Spinner folders = editor.findViewById(R.id.post_folder);
        // The folder spinner has two entries, and position 1, "Food", is picked so the topic goes
        // into that folder.
        assertEquals(2, folders.getCount());
        assertEquals("Food", folders.getItemAtPosition(1));
        folders.setSelection(1);

        type(editor, R.id.post_message, "Which foods worked for you?\nOurs refuses vegetables.");
        editor.findViewById(R.id.post_button).performClick();
        // A message without a topic title is stopped before any login or network step.
        assertEquals("Please fill in all the required fields before posting.", dialogMessage());

        type(editor, R.id.post_topic, "Picky eater at 18 months");
        editor.findViewById(R.id.post_button).performClick();
        // With both fields filled but no login, the editor opens the login screen and explains why
        // in a dialog.
        ForumLoginActivity login = (ForumLoginActivity) next(editor);
        assertEquals("You must be logged in to post a topic.", dialogMessage());
        logIn(login, "mia@example.com", "babysteps", true);
        // Handing the login result back to the editor lets it go on with the post it was holding
        // and then finish with RESULT_OK.
        returnResult(login, editor);
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        returnResult(editor, posts);
        ListView topics = posts.getListView();
        // The topics list reloads after the editor's result, with the new topic as row 0 above the
        // existing one, two rows in all.
        waitFor(() -> "Picky eater at 18 months".equals(text(row(topics, 0), R.id.item_title)));
        assertEquals(2, topics.getAdapter().getCount());
        assertEquals("First words", text(row(topics, 1), R.id.item_title));
        assertEquals(View.VISIBLE, row(topics, 1).getVisibility());

        PostDescriptionActivity thread = openNewestThread(posts, 1);
        // The line break in the message survives posting and comes back unchanged in the thread.
        assertEquals("Which foods worked for you?\nOurs refuses vegetables.", text(row(thread.getListView(), 0), R.id.post_description));
    }

    @Test
    public void aReplyGoesToTheThreadWhichReloadsWithIt() throws Exception {
        startServer();
        PostsActivity posts = openNewbornsForum();
        logInFromTopics(posts);
        PostDescriptionActivity thread = openNewestThread(posts, 3);
        ListView messages = thread.getListView();

        row(messages, 1).findViewById(R.id.reply_button).performClick();
        PostNewReplyActivity reply = (PostNewReplyActivity) next(thread);
        // Replying to a message selects its author, Sam, as the recipient by default, and the test
        // switches to all_radio before posting.
        RadioButton author = reply.findViewById(R.id.author_radio);
        assertEquals("Sam", author.getText().toString());
        assertTrue(author.isChecked());
        ((RadioButton) reply.findViewById(R.id.all_radio)).setChecked(true);
        type(reply, R.id.reply, "Thanks!\nWe will try it.");
        reply.findViewById(R.id.post_button).performClick();
        waitFor(reply::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());

        returnResult(reply, thread);
        // Once the result comes back, the thread reloads to four messages, with the reply last and
        // credited to the logged-in user, Mia.
        waitFor(() -> messages.getAdapter().getCount() == 4);
        assertEquals("Thanks!\nWe will try it.", text(row(messages, 3), R.id.post_description));
        assertEquals("From: Mia", text(row(messages, 3), R.id.author));
    }

    @Test
    public void onlyTheExactSuccessAnswerCountsAsPosted() throws Exception {
        openStartModule();
        PostNewActivity editor = (PostNewActivity) start(new Intent(context(), PostNewActivity.class)
                .putExtra("module_pname", "module_v2_2"));
        // Only the exact text {"success":"true"} counts as posted: the same JSON with a space
        // after the colon gives the failure dialog, and "false" keeps the editor open.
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
        logInFromTopics(posts);
        PostDescriptionActivity thread = openNewestThread(posts, 3);
        row(thread.getListView(), 0).findViewById(R.id.reply_button).performClick();
        PostNewReplyActivity reply = (PostNewReplyActivity) next(thread);
        // The server is stopped after the reply screen has opened, so only the post itself fails.
        stopServer();
        type(reply, R.id.reply, "Hello");
        reply.findViewById(R.id.post_button).performClick();
        waitFor(() -> dialogShown("Network Status - This feature requires a wifi or wireless connection to the internet."));
        assertFalse(reply.isFinishing());
    }

    /**
     * Builds a 200 answer with the given body; error is not set here, so only the body decides the
     * outcome.
     */
    private static ForumsPostTopicTask.Response answer(String body) {
        ForumsPostTopicTask.Response response = new ForumsPostTopicTask.Response();
        response.responseStatusCode = 200;
        response.rawResponse = body;
        return response;
    }
}
