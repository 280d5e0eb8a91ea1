/*
 * Turns the forums feed into a Response holding one Entry per forum. SbdHttpTask calls newResponse
 * to get an empty response and parse to fill it from the raw body, and the listener receives it.
 */
package com.prilaria.android.baseapp.helpers;

import org.xml.sax.SAXException;

/**
 * Fetches and reads the forums feed.
 */
public class FetchForumsListTask extends SbdHttpTask<FetchForumsListTask.Response, FetchForumsListTask.Listener> {

    public static class Response extends SbdHttpTask.Response {
        public SbdFeedParserHandlerForums.Entry[] listItems;
    }

    public interface Listener extends SbdHttpTask.Listener<Response> {
    }

    public FetchForumsListTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Response newResponse() {
        return new Response();
    }

    /**
     * The handler collects entries as the XML is read, and getEntries copies them into the
     * response's array.
     */
    @Override
    protected void parse(Response response) throws SAXException {
        SbdFeedParserHandlerForums handler = new SbdFeedParserHandlerForums();
        parseXml(response.rawResponse, handler);
        response.listItems = handler.getEntries();
    }
}
