/*
 * Ties SbdHttpTask to this task's own Response and Listener types. The response carries only what
 * SbdHttpTask.Response itself holds.
 */
package com.prilaria.android.baseapp.helpers;

/**
 * Posts a new forum topic.
 */
public class ForumsPostTopicTask extends SbdHttpTask<ForumsPostTopicTask.Response, ForumsPostTopicTask.Listener> {

    public static class Response extends SbdHttpTask.Response {
    }

    public interface Listener extends SbdHttpTask.Listener<Response> {
    }

    public ForumsPostTopicTask(Listener listener) {
        super(listener);
    }

    /**
     * Each run gets a new, empty response object.
     */
    @Override
    protected Response newResponse() {
        return new Response();
    }
}
