package com.prilaria.android.baseapp.helpers;

import android.os.AsyncTask;

/**
 * Fire-and-forget GET of each request's link, such as a tracking pixel. The answer is dropped.
 */
public class SimpleHttpGetAsyncTask extends AsyncTask<SimpleHttpGetAsyncTaskRequest, Void, Void> {

    @Override
    protected Void doInBackground(SimpleHttpGetAsyncTaskRequest... requests) {
        for (SimpleHttpGetAsyncTaskRequest request : requests) {
            SbdHttpTask.request(request.getUrl(), null, new SbdHttpTask.Response());
        }
        return null;
    }
}
