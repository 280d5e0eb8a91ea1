package com.prilaria.android.baseapp.helpers;

/**
 * Posts the forum login form; the answer is the login id, or 0 for unknown credentials.
 */
public class ForumsLoginTask extends SbdHttpTask<ForumsLoginTask.Response, ForumsLoginTask.Listener> {

    public static class Response extends SbdHttpTask.Response {
    }

    public interface Listener extends SbdHttpTask.Listener<Response> {
    }

    public ForumsLoginTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Response newResponse() {
        return new Response();
    }
}
