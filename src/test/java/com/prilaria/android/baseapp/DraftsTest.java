/*
 * Drives the drafts feature end to end under Robolectric: the topic and reply editors save drafts
 * into the store held by BaseApplication, the forums screen and DraftsActivity list them, and
 * reopening a draft lets it be edited, posted or cancelled. The last test calls the store directly
 * to pin down its rules: insertDraft writes the new id back into the given map, updateDraft keeps
 * that id, and getDrafts filters by type, where 0 is topics, 1 is replies and -1 is both. The
 * tests that use the server start it first, while the others seed the store and open
 * DraftsActivity straight for module_v2_2.
 */
package com.prilaria.android.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.prilaria.android.baseapp.helpers.SbdDatabase;
import com.prilaria.android.wtebaby.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DraftsTest extends AppTestCase {

    private static SbdDatabase database() {
        return BaseApplication.getInstance().getSbdDatabase();
    }

    private static String field(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Expects the confirmation dialog, accepts it, and checks that the editor closes itself; every
     * save in these tests goes through here, so a change to the message text breaks them all.
     */
    private static void saveDraft(Activity editor, int button) {
        editor.findViewById(button).performClick();
        assertEquals("Post saved in drafts.", dialogMessage());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
    }

    /**
     * Uses the same M/dd/yy pattern as the stamp in the drafts list titles, taken from the current
     * clock.
     */
    private static String today() {
        return new SimpleDateFormat("M/dd/yy").format(new Date());
    }

    @Test
    public void aSavedTopicDraftIsListedReopenedUpdatedAndCancelled() throws Exception {
        startServer();
        ForumsActivity forums = (ForumsActivity) openTab(openStartModule(), 2);
        waitFor(() -> forums.getListAdapter().getCount() == 3);
        // The unpublished posts entry stays hidden while no draft exists.
        assertEquals(View.GONE, forums.findViewById(R.id.unpublished_posts).getVisibility());
        click(forums.getListView(), 0);
        PostsActivity posts = (PostsActivity) next(forums);
        waitFor(() -> posts.getListAdapter().getCount() > 0);

        posts.findViewById(R.id.post_new_topic_button).performClick();
        PostNewActivity editor = (PostNewActivity) next(posts);
        ((Spinner) editor.findViewById(R.id.post_folder)).setSelection(2);
        idle();
        type(editor, R.id.post_topic, "Which stroller?");
        type(editor, R.id.post_message, "Light and foldable please.");
        saveDraft(editor, R.id.savedraft_button);
        // Type 0 holds topic drafts, so exactly one row here shows the save went in as a topic.
        assertEquals(1, database().getDrafts(0).size());

        backTo(forums);
        View unpublished = forums.findViewById(R.id.unpublished_posts);
        assertEquals(View.VISIBLE, unpublished.getVisibility());
        assertEquals("Unpublished Posts", text(unpublished, R.id.item_title));
        unpublished.performClick();
        DraftsActivity drafts = (DraftsActivity) next(forums);
        ListView list = drafts.getListView();
        assertEquals("Topic: drafted [" + today() + "]", text(row(list, 0), R.id.item_title));
        assertEquals("Which stroller?", text(row(list, 0), R.id.item_subtitle));

        // The selector toggles between topic and reply drafts: the first click shows the empty
        // reply side, and the second goes back to topics.
        drafts.findViewById(R.id.drafts_topics_replies_selector).performClick();
        assertEquals("No Replies Drafted", text(drafts.findViewById(R.id.no_items), R.id.item_title));
        drafts.findViewById(R.id.drafts_topics_replies_selector).performClick();

        click(list, 0);
        PostNewActivity reopened = (PostNewActivity) next(drafts);
        assertEquals("Which stroller?", field(reopened, R.id.post_topic));
        assertEquals("Light and foldable please.", field(reopened, R.id.post_message));
        assertEquals("Health", ((Spinner) reopened.findViewById(R.id.post_folder)).getSelectedItem());
        type(reopened, R.id.post_message, "Light, foldable and cheap.");
        // Saving a reopened draft updates it in place, so the count over both types stays at one
        // and the body holds the new text.
        saveDraft(reopened, R.id.savedraft_button);
        assertEquals(1, database().getDrafts(-1).size());
        assertEquals("Light, foldable and cheap.", database().getDrafts(0).get(0).get("body"));

        backTo(drafts);
        click(list, 0);
        Activity cancelled = next(drafts);
        // Cancel on a reopened draft removes it from the store, which leaves the list with its
        // empty-state row.
        cancelled.findViewById(R.id.cancel_button).performClick();
        assertEquals(0, database().getDrafts(-1).size());
        backTo(drafts);
        assertEquals(View.VISIBLE, drafts.findViewById(R.id.no_items).getVisibility());
        assertEquals("No Topics Drafted", text(drafts.findViewById(R.id.no_items), R.id.item_title));
    }

    @Test
    public void aReopenedReplyDraftIsPostedAndThenDeleted() throws Exception {
        startServer();
        PostsActivity posts = openNewbornsForum();
        logInFromTopics(posts);
        PostDescriptionActivity thread = openNewestThread(posts, 3);
        // Row 1 is Sam's message, whose name the reopened reply shows on its author radio button
        // below.
        row(thread.getListView(), 1).findViewById(R.id.reply_button).performClick();
        PostNewReplyActivity reply = (PostNewReplyActivity) next(thread);
        ((RadioButton) reply.findViewById(R.id.all_radio)).setChecked(true);
        type(reply, R.id.reply, "Later, when the baby sleeps.");
        saveDraft(reply, R.id.save_draft_button);

        // Opened straight from an intent; LaunchTest shows that module_v2_2 is the module whose
        // settings give it the Forum type.
        DraftsActivity drafts = (DraftsActivity) start(new Intent(context(), DraftsActivity.class).putExtra("module_pname", "module_v2_2"));
        // Replies are not the side shown first, so one click switches to them.
        drafts.findViewById(R.id.drafts_topics_replies_selector).performClick();
        ListView list = drafts.getListView();
        // For a reply draft the subtitle is the thread title, not the reply text.
        assertEquals("Reply: drafted [" + today() + "]", text(row(list, 0), R.id.item_title));
        assertEquals("Newborn photos at home", text(row(list, 0), R.id.item_subtitle));

        click(list, 0);
        PostNewReplyActivity reopened = (PostNewReplyActivity) next(drafts);
        assertEquals("Later, when the baby sleeps.", field(reopened, R.id.reply));
        assertEquals("Sam", ((RadioButton) reopened.findViewById(R.id.author_radio)).getText().toString());
        // The audience choice made before saving is restored with the draft.
        assertTrue(((RadioButton) reopened.findViewById(R.id.all_radio)).isChecked());
        reopened.findViewById(R.id.post_button).performClick();
        waitFor(reopened::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reopened).getResultCode());
        // A posted draft is deleted, so no draft of either type remains.
        assertEquals(0, database().getDrafts(-1).size());
    }

    @Test
    public void editModeDeletesADraftAndALoneDraftLosesTheGapRow() {
        openStartModule();
        // Seeded directly: the later date sorts first, so row 0 is Second and row 1 is First.
        database().insertDraft(draft(0, "First", 1000L));
        database().insertDraft(draft(0, "Second", 2000L));
        DraftsActivity drafts = (DraftsActivity) start(new Intent(context(), DraftsActivity.class).putExtra("module_pname", "module_v2_2"));
        ListView list = drafts.getListView();
        // Two drafts give three rows, and row 2 is an invisible gap row after them.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, row(list, 2).getVisibility());

        drafts.findViewById(R.id.edit_button).performClick();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.remove_button).getVisibility());
        // The gap row ignores clicks even in edit mode, so no delete dialog opens.
        click(list, 2);
        assertNull(ShadowDialog.getLatestDialog());
        click(list, 0);
        assertEquals("Would you like to delete this draft?", dialogMessage());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);

        // With one draft left, the gap row goes away and the lone row takes the rounded
        // background.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("First", text(row(list, 0), R.id.item_subtitle));
        assertEquals(BaseApplication.getResourceFromDrawableName("rounded_bg", context()),
                shadowOf(row(list, 0).getBackground()).getCreatedFromResId());
        assertEquals(1, database().getDrafts(-1).size());
    }

    @Test
    public void theDatabaseInsertsUpdatesDeletesAndFiltersByType() {
        openStartModule();
        Map<String, Object> topic = draft(0, "Topic", 1000L);
        topic.put("folderIdIndex", 2);
        database().insertDraft(topic);
        Map<String, Object> reply = draft(1, "Reply", 2000L);
        database().insertDraft(reply);
        // insertDraft stores each new row id back into the map under "id", and the two inserts get
        // different ids.
        assertTrue((Long) topic.get("id") != (Long) reply.get("id"));

        ArrayList<Map<String, Object>> all = database().getDrafts(-1);
        assertEquals(2, all.size());
        // getDrafts(-1) returns both types newest first: Reply is dated 2000 and Topic 1000, so
        // Reply leads.
        assertEquals("Reply", all.get(0).get("topicName"));
        assertEquals(Integer.valueOf(1), all.get(0).get("type"));
        // A key left out of the map comes back as null, not as a default.
        assertNull(all.get(0).get("folderIdIndex"));
        assertEquals(Long.valueOf(1000L), database().getDrafts(0).get(0).get("dateCreated"));
        assertEquals(Integer.valueOf(2), database().getDrafts(0).get(0).get("folderIdIndex"));

        topic.put("body", "changed");
        // updateDraft finds the row by the "id" in the map and changes it without adding a new
        // one.
        database().updateDraft(topic);
        assertEquals("changed", database().getDrafts(0).get(0).get("body"));
        assertEquals(topic.get("id"), database().getDrafts(0).get(0).get("id"));

        database().deleteDraft((Long) reply.get("id"));
        // Deleting by id removes the only type-1 draft and leaves the topic.
        assertEquals(0, database().getDrafts(1).size());
        assertEquals(1, database().getDrafts(-1).size());
    }

    /**
     * Builds the map form that the store takes; "id" is absent until insertDraft adds it.
     */
    private static Map<String, Object> draft(int type, String topicName, long date) {
        Map<String, Object> draft = new HashMap<>();
        draft.put("type", type);
        draft.put("topicName", topicName);
        draft.put("body", "body of " + topicName);
        draft.put("module", "module_v2_2");
        draft.put("dateCreated", date);
        return draft;
    }
}
