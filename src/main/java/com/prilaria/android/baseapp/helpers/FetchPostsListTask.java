/*
 * Turns one page of a forum's topics feed into a Response. It holds the topic entries plus three
 * folder strings that the handler reads from anywhere in the feed. SbdHttpTask creates the
 * response through newResponse and fills it through parse.
 */
package com.prilaria.android.baseapp.helpers;

import org.xml.sax.SAXException;

/**
 * Fetches and reads one page of a forum's topics feed, with the forum's folder lists.
 */
public class FetchPostsListTask extends SbdHttpTask<FetchPostsListTask.Response, FetchPostsListTask.Listener> {

    public static class Response extends SbdHttpTask.Response {
        public SbdFeedParserHandlerPosts.Entry[] listItems;
        /**
         * These hold the feed's comma-separated folder lists as raw text; each stays null when the
         * feed lacks that element.
         */
        public String folderids;
        public String foldernames;
        public String folderdisplaynames;
    }

    public interface Listener extends SbdHttpTask.Listener<Response> {
    }

    public FetchPostsListTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Response newResponse() {
        return new Response();
    }

    /**
     * The topic list and the folder strings all come from the same single pass of the handler over
     * the body.
     */
    @Override
    protected void parse(Response response) throws SAXException {
        SbdFeedParserHandlerPosts handler = new SbdFeedParserHandlerPosts();
        parseXml(response.rawResponse, handler);
        response.listItems = handler.getEntries();
        response.folderids = handler.getFolderIds();
        response.foldernames = handler.getFolderNames();
        response.folderdisplaynames = handler.getFolderDisplayNames();
    }
}
