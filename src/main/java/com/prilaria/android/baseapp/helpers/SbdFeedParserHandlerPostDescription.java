/*
 * Builds the thread's messages with SbdFeedHandler, one Entry per feed item, in feed order.
 * onField maps five element names inside an item onto the entry's fields, and getEntries hands the
 * entries out as an array. The activity reads author, date and description for display, and passes
 * creator and message id on to a reply.
 */
package com.prilaria.android.baseapp.helpers;

/**
 * Reads a topic's thread feed: the topic's own message first, then its replies, each with author,
 * creator id, message id, date and content.
 */
public class SbdFeedParserHandlerPostDescription extends SbdFeedHandler<SbdFeedParserHandlerPostDescription.Entry> {

    public static class Entry {
        private String author;
        private String creator;
        private String messageId;
        private String pubDate;
        private String description;

        public Entry() {
        }

        /**
         * Copies all five fields into a separate Entry.
         */
        public Entry(Entry entry) {
            this.author = entry.author;
            this.creator = entry.creator;
            this.messageId = entry.messageId;
            this.pubDate = entry.pubDate;
            this.description = entry.description;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getCreator() {
            return creator;
        }

        public void setCreator(String creator) {
            this.creator = creator;
        }

        public String getMessageId() {
            return messageId;
        }

        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        public String getPubDate() {
            return pubDate;
        }

        public void setPubDate(String pubDate) {
            this.pubDate = pubDate;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    /**
     * A new array on each call, in feed order, so index 0 is the first item in the feed.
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
        // Elements outside any item are ignored.
        if (entry == null) {
            return;
        }
        // The element names are matched exactly and case-sensitively; a repeated element
        // overwrites the earlier value.
        if (name.equals("author")) {
            entry.setAuthor(text);
        } else if (name.equals("creator")) {
            entry.setCreator(text);
        } else if (name.equals("guid")) {
            entry.setMessageId(text);
        } else if (name.equals("pubDate")) {
            entry.setPubDate(text);
        } else if (name.equals("description")) {
            entry.setDescription(text);
        }
    }
}
