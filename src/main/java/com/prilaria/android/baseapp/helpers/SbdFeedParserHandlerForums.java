/*
 * Builds the forums list from the feed with the item tracking it inherits from SbdFeedHandler,
 * which creates an Entry when an item starts and collects it when the item ends. onField fills the
 * entry's title and forum-posts link from the elements inside the item, and getEntries hands them
 * out as an array.
 */
package com.prilaria.android.baseapp.helpers;

/**
 * Reads the forums feed: one item a forum, with its title and the link of its posts.
 */
public class SbdFeedParserHandlerForums extends SbdFeedHandler<SbdFeedParserHandlerForums.Entry> {

    public static class Entry {
        private String title;
        private String forumPostsLink;

        public Entry() {
        }

        /**
         * Copies both fields, giving a separate Entry with the same values.
         */
        public Entry(Entry entry) {
            this.title = entry.title;
            this.forumPostsLink = entry.forumPostsLink;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getForumPostsLink() {
            return forumPostsLink;
        }

        public void setForumPostsLink(String forumPostsLink) {
            this.forumPostsLink = forumPostsLink;
        }
    }

    /**
     * A new array on each call, in the order items appeared in the feed.
     */
    public Entry[] getEntries() {
        return entries().toArray(new Entry[0]);
    }

    @Override
    protected Entry newEntry() {
        return new Entry();
    }

    @Override
    protected void onField(Entry entry, String name, String text) {
        // Elements outside any item, such as a channel's own title or link, are skipped.
        if (entry == null) {
            return;
        }
        if (name.equals("title")) {
            entry.setTitle(text);
        } else if (name.equals("link")) {
            entry.setForumPostsLink(text);
        }
    }
}
