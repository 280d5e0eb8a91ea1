/*
 * Covers the forum screens against a local feed server: the forums list, its topics with paging
 * through a more row, a thread's messages and the reply intent, plus three feed parsers fed raw
 * RSS. Several tests check the progress dialog. One answers quickly, one runs a hand-made server
 * that holds the forums answer for a second and sends an empty body for topics, and one rotates
 * each screen while the monitor on server is held. Each list has one row beyond its feed items, as
 * the one-item slow feed giving two rows shows. One test pins the default time zone, which the
 * @After method puts back.
 */
package com.prilaria.android.baseapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.prilaria.android.baseapp.helpers.SbdFeedParserHandlerForums;
import com.prilaria.android.baseapp.helpers.SbdFeedParserHandlerPostDescription;
import com.prilaria.android.baseapp.helpers.SbdFeedParserHandlerPosts;
import com.prilaria.android.wtebaby.R;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ForumBrowsingTest extends AppTestCase {

    /**
     * Captured when JUnit creates the instance for each test, so it holds the zone in force before
     * any test changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void forumsTopicsPagesAndAThreadComeFromTheServer() throws Exception {
        // Post times are shown in the default zone, so the expected subtitles and dates hold only
        // under this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        startServer();
        ForumsActivity forums = (ForumsActivity) openTab(openStartModule(), 2);
        ListView forumList = forums.getListView();
        waitFor(() -> forumList.getAdapter().getCount() == 3);
        assertEquals("Newborns", text(row(forumList, 0), R.id.item_title));
        assertEquals("Toddlers", text(row(forumList, 1), R.id.item_title));

        click(forumList, 0);
        PostsActivity posts = (PostsActivity) next(forums);
        ListView topics = posts.getListView();
        waitFor(() -> topics.getAdapter().getCount() > 0);
        assertEquals("Newborn photos at home", text(row(topics, 0), R.id.item_title));
        assertEquals("Nov-24 11:15 PM", text(row(topics, 0), R.id.item_subtitle));
        assertImage(posts, R.id.post_new_topic_button, "post_new_topic_button");
        assertImage(posts, R.id.login_button, "login_button");

        // Rows 0 to 19 are the first page of twenty topics, and row 20 carries the more button.
        assertEquals("Pacifier or not?", text(row(topics, 19), R.id.item_title));
        View more = row(topics, 20).findViewById(R.id.more_button);
        assertNotNull(more);
        more.performClick();
        // More loads five further topics into rows 20 to 24 and moves the more row to 25, giving
        // 26.
        waitFor(() -> topics.getAdapter().getCount() == 26);
        assertEquals("Bath time tears", text(row(topics, 20), R.id.item_title));
        assertEquals("Night feeds every two hours?", text(row(topics, 24), R.id.item_title));
        assertNotNull(row(topics, 25).findViewById(R.id.more_button));
        // Clicking the more row itself, not its button, starts no screen.
        click(topics, 25);
        assertNull(shadowOf(posts).getNextStartedActivity());

        click(topics, 0);
        PostDescriptionActivity thread = (PostDescriptionActivity) next(posts);
        assertEquals("Newborn photos at home", text(thread, R.id.title));
        ListView messages = thread.getListView();
        waitFor(() -> messages.getAdapter().getCount() == 3);
        assertEquals("From: Mia", text(row(messages, 0), R.id.author));
        assertEquals("#1", text(row(messages, 0), R.id.post_number));
        assertEquals("What worked for you? We are in week 25.", text(row(messages, 0), R.id.post_description));
        assertEquals("Nov-25 8:30 AM", text(row(messages, 2), R.id.post_date));
        // The newline in the expected text shows that line breaks in the message body reach the
        // view.
        assertEquals("Great idea, thank you!\nWe will try it this weekend.", text(row(messages, 2), R.id.post_description));

        // The reply intent carries the message's author, creator id and message id, plus the
        // thread link and title, as extras.
        row(messages, 1).findViewById(R.id.reply_button).performClick();
        Intent reply = shadowOf(thread).getNextStartedActivity();
        assertEquals(PostNewReplyActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("Sam", reply.getStringExtra("post_author"));
        assertEquals("1002", reply.getStringExtra("post_creator"));
        assertEquals("27", reply.getStringExtra("post_message_id"));
        assertEquals("http://localhost:8089/forums/newborns/posts/25", reply.getStringExtra("post_link"));
        assertEquals("Newborn photos at home", reply.getStringExtra("glossary_list_item_title"));

        // The back button in the header finishes the thread screen.
        thread.findViewById(R.id.navigation_back_button).performClick();
        assertTrue(thread.isFinishing());
    }

    @Test
    public void aQuickAnswerLeavesNoSpinnerOverTheForumsOrTopics() throws Exception {
        startServer();
        Activity tips = openStartModule();
        ((ViewGroup) tips.findViewById(R.id.tab_buttons)).getChildAt(2).performClick();
        // Three rows here and 21 on the topics screen: two or twenty feed items plus the extra
        // row.
        ListActivity forums = openBeforeTheSpinnerIsDue(tips, 3);
        click(forums.getListView(), 0);
        openBeforeTheSpinnerIsDue(forums, 21);
    }

    @Test
    public void aSlowAnswerHasTheSpinnerUpUntilItComesAndAnEmptyAnswerShowsTheError() throws Exception {
        // Binds the port the app's feed requests reach for the whole test; closing the socket at
        // the end of the try ends the serving loop.
        try (ServerSocket slowServer = new ServerSocket(8089)) {
            new Thread(() -> {
                while (!slowServer.isClosed()) {
                    try (Socket call = slowServer.accept()) {
                        // Reads one chunk of the request, enough for its first line, and answers
                        // over HTTP/1.0 with no length header, so the body ends when the socket
                        // closes.
                        byte[] request = new byte[8192];
                        String answer = "HTTP/1.0 200 OK\r\n\r\n";
                        // The trailing space matches only the forums list path, so the topics
                        // request for a forum falls through and gets headers with an empty body.
                        if (new String(request, 0, call.getInputStream().read(request)).startsWith("GET /forums ")) {
                            // The one-second hold keeps the answer back long enough for the test
                            // to see the progress dialog showing.
                            Thread.sleep(1000);
                            answer += "<rss><channel><item><title>Quiet</title><link>http://localhost:8089/forums/quiet/posts</link></item></channel></rss>";
                        }
                        call.getOutputStream().write(answer.getBytes());
                    } catch (Exception closed) {
                    }
                }
            }).start();
            ForumsActivity forums = (ForumsActivity) openTab(openStartModule(), 2);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
            // One feed item plus the extra row.
            waitFor(() -> forums.getListAdapter().getCount() == 2);
            assertNoSpinnerShowing();
            assertEquals("Quiet", text(row(forums.getListView(), 0), R.id.item_title));

            click(forums.getListView(), 0);
            PostsActivity posts = (PostsActivity) next(forums);
            // The empty topics answer raises the network status dialog and leaves the list with no
            // rows.
            waitFor(() -> dialogShown("Network Status - This feature requires a wifi or wireless connection to the internet."));
            assertEquals(0, posts.getListAdapter().getCount());
        }
    }

    @Test
    public void aTurnWhileTheForumsOrTopicsLoadLeavesNoSpinnerAndKeepsNewTopicAndMoreWorking() throws Exception {
        startServer();
        Activity tips = openStartModule();
        ((ViewGroup) tips.findViewById(R.id.tab_buttons)).getChildAt(2).performClick();
        // The forums screen is rotated while its request is pending, and the recreated screen must
        // still fill its list and leave no dialog showing.
        ForumsActivity forums = (ForumsActivity) turnWhileTheServerWaits(tips);
        waitFor(() -> forums.getListAdapter().getCount() == 3);
        assertNoSpinnerShowing();

        click(forums.getListView(), 0);
        PostsActivity posts = (PostsActivity) turnWhileTheServerWaits(forums);
        waitFor(() -> posts.getListAdapter().getCount() == 21);
        // New topic and more must still work on the recreated topics screen.
        posts.findViewById(R.id.post_new_topic_button).performClick();
        assertEquals(PostNewActivity.class.getName(), shadowOf(posts).getNextStartedActivity().getComponent().getClassName());

        row(posts.getListView(), 20).findViewById(R.id.more_button).performClick();
        waitFor(() -> posts.getListAdapter().getCount() == 26);
        assertNoSpinnerShowing();
    }

    /** Opens the screen the given one started, and turns it while the server holds its answer. */
    private Activity turnWhileTheServerWaits(Activity from) {
        // The screen is started and turned while this thread holds the monitor on server.
        synchronized (server) {
            return turn(startWithoutTimePassing(shadowOf(from).getNextStartedActivity()));
        }
    }

    /** Opens the screen the given one started, lets its list load before 200 ms pass, then lets them pass. */
    private static ListActivity openBeforeTheSpinnerIsDue(Activity from, int rows) throws InterruptedException {
        // Started without moving the scheduler clock, so tasks posted for later stay pending while
        // the list fills.
        ListActivity screen = (ListActivity) startWithoutTimePassing(shadowOf(from).getNextStartedActivity());
        // Wall-clock limit of 15 seconds for the rows to arrive; after it the assertion fails with
        // "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (screen.getListAdapter().getCount() != rows) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Idling the paused main looper runs only tasks already due, so results are delivered
            // without the clock moving.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only now does the clock move on, so any delayed work runs before the check.
        idle();
        assertNoSpinnerShowing();
        return screen;
    }

    private static void assertNoSpinnerShowing() {
        // Only progress dialogs that are still showing count; dismissed ones and other dialogs,
        // such as the network alert, do not fail it.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
    }

    @Test
    public void withoutTheServerTheForumsListHasOnePlaceholderRowThatOpensNothing() throws Exception {
        // No server is started here, so the forums request fails.
        ForumsActivity forums = (ForumsActivity) openTab(openStartModule(), 2);
        ListView forumList = forums.getListView();
        // The placeholder row plus the extra row.
        waitFor(() -> forumList.getAdapter().getCount() == 2);
        assertEquals("No forums found.", text(row(forumList, 0), R.id.item_title));
        assertEquals("Network Status - This feature requires a wifi or wireless connection to the internet.", dialogMessage());
        // Neither the placeholder nor the extra row starts a screen.
        click(forumList, 0);
        click(forumList, 1);
        assertNull(shadowOf(forums).getNextStartedActivity());
    }

    @Test
    public void eachFeedIsReadIntoItsEntries() throws Exception {
        SbdFeedParserHandlerForums forums = new SbdFeedParserHandlerForums();
        // Two items give two entries in document order, and each keeps its posts link.
        Xml.parse("<rss><channel><title>Forums</title><item><title>Newborns</title><link>http://h/forums/newborns/posts</link></item>"
                + "<item><title>Toddlers</title><link>http://h/forums/toddlers/posts</link></item></channel></rss>", forums);
        assertEquals(2, forums.getEntries().length);
        assertEquals("Toddlers", forums.getEntries()[1].getTitle());
        assertEquals("http://h/forums/toddlers/posts", forums.getEntries()[1].getForumPostsLink());

        SbdFeedParserHandlerPosts posts = new SbdFeedParserHandlerPosts();
        // Folder ids, names and display names are kept as the channel's comma-separated strings.
        Xml.parse("<rss><channel><title>Newborns</title><folderids>11,12</folderids><foldernames>sleep,feeding</foldernames>"
                + "<folderdisplaynames>Sleep,Feeding</folderdisplaynames><item><title>Bath &amp; tears</title>"
                + "<link>http://h/forums/newborns/posts/5</link><pubDate>2026-11-05 04:15:00 UTC</pubDate></item></channel></rss>", posts);
        assertEquals("11,12", posts.getFolderIds());
        assertEquals("sleep,feeding", posts.getFolderNames());
        assertEquals("Sleep,Feeding", posts.getFolderDisplayNames());
        assertEquals(1, posts.getEntries().length);
        // Entity references are decoded, so the ampersand arrives as one character.
        assertEquals("Bath & tears", posts.getEntries()[0].getTitle());
        assertEquals("http://h/forums/newborns/posts/5", posts.getEntries()[0].getLink());
        // The publication date stays the raw feed string.
        assertEquals("2026-11-05 04:15:00 UTC", posts.getEntries()[0].getPubDate());

        SbdFeedParserHandlerPostDescription thread = new SbdFeedParserHandlerPostDescription();
        // The second item has no date or description and is still read with its author, creator
        // and guid.
        Xml.parse("<rss><channel><title>Bath</title><item><author>Mia</author><creator>1001</creator><guid>5</guid>"
                + "<pubDate>2026-11-05 04:15:00 UTC</pubDate><description>a&lt;br/&gt;b</description></item>"
                + "<item><author>Sam</author><creator>1002</creator><guid>9</guid></item></channel></rss>", thread);
        assertArrayEquals(new String[] { "Mia", "Sam" },
                new String[] { thread.getEntries()[0].getAuthor(), thread.getEntries()[1].getAuthor() });
        assertEquals("1001", thread.getEntries()[0].getCreator());
        // The guid becomes the message id.
        assertEquals("5", thread.getEntries()[0].getMessageId());
        // The escaped markup arrives as literal text, not as child elements.
        assertEquals("a<br/>b", thread.getEntries()[0].getDescription());
        assertEquals("9", thread.getEntries()[1].getMessageId());
    }

    /**
     * Compares the id of the resource the drawable was built from with the id BaseApplication
     * resolves by name.
     */
    private static void assertImage(android.app.Activity activity, int id, String drawable) {
        ImageView image = activity.findViewById(id);
        assertEquals(BaseApplication.getResourceFromDrawableName(drawable, context()),
                shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
