/*
 * Turns a topic's thread feed into a Response whose listItems are the thread's messages in feed
 * order. SbdHttpTask creates the response through newResponse and fills it through parse.
 */
package com.prilaria.android.baseapp.helpers;

import org.xml.sax.SAXException;

/**
 * Fetches and reads a topic's thread feed.
 */
public class FetchPostDescriptionTask extends SbdHttpTask<FetchPostDescriptionTask.Response, FetchPostDescriptionTask.Listener> {

    public static class Response extends SbdHttpTask.Response {
        public SbdFeedParserHandlerPostDescription.Entry[] listItems;
    }

    public interface Listener extends SbdHttpTask.Listener<Response> {
    }

    public FetchPostDescriptionTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Response newResponse() {
        return new Response();
    }

    /**
     * Entries are taken from the handler only after parseXml returns, so the array holds every
     * item in the feed, in feed order.
     */
    @Override
    protected void parse(Response response) throws SAXException {
        SbdFeedParserHandlerPostDescription handler = new SbdFeedParserHandlerPostDescription();
        parseXml(response.rawResponse, handler);
        response.listItems = handler.getEntries();
    }
}
