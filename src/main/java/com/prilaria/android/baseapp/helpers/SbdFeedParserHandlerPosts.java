/*
 * Builds a forum's topic list with SbdFeedHandler, one Entry per item. It also captures three
 * folder strings from the same feed, which are read whether or not an item is open. getEntries and
 * the folder getters are read after parsing, and FetchPostsListTask copies them into its response.
 */
package com.prilaria.android.baseapp.helpers;

/**
 * Reads a forum's topics feed: one item a topic (title, link, date), and the forum's folders as
 * comma-separated ids, names and display names.
 */
public class SbdFeedParserHandlerPosts extends SbdFeedHandler<SbdFeedParserHandlerPosts.Entry> {

    public static class Entry {
        private String title;
        private String link;
        private String pubDate;

        public Entry() {
        }

        public Entry(Entry entry) {
            this.title = entry.title;
            this.link = entry.link;
            this.pubDate = entry.pubDate;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public String getPubDate() {
            return pubDate;
        }

        public void setPubDate(String pubDate) {
            this.pubDate = pubDate;
        }
    }

    /**
     * Each stays null unless the feed has that element, and a repeated element keeps the last
     * value.
     */
    private String folderIds;
    private String folderNames;
    private String folderDisplayNames;

    /**
     * A new array on each call, in feed order.
     */
    public Entry[] getEntries() {
        return entries().toArray(new Entry[0]);
    }

    public String getFolderIds() {
        return folderIds;
    }

    public String getFolderNames() {
        return folderNames;
    }

    public String getFolderDisplayNames() {
        return folderDisplayNames;
    }

    @Override
    protected Entry newEntry() {
        return new Entry();
    }

    @Override
    protected void onField(Entry entry, String name, String text) {
        // The folder elements are checked before the entry null check, so they are captured both
        // inside and outside items.
        if (name.equals("folderids")) {
            folderIds = text;
        } else if (name.equals("foldernames")) {
            folderNames = text;
        } else if (name.equals("folderdisplaynames")) {
            folderDisplayNames = text;
        } else if (entry == null) {
            return;
        } else if (name.equals("title")) {
            entry.setTitle(text);
        } else if (name.equals("link")) {
            entry.setLink(text);
        } else if (name.equals("pubDate")) {
            entry.setPubDate(text);
        }
    }
}
