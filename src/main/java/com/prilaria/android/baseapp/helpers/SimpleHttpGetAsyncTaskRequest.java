package com.prilaria.android.baseapp.helpers;

import android.content.Context;

/**
 * What SimpleHttpGetAsyncTask fetches: the link, and the context that asked for it.
 */
public class SimpleHttpGetAsyncTaskRequest {

    private String url;
    private Context context;

    public SimpleHttpGetAsyncTaskRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public SimpleHttpGetAsyncTaskRequest setContext(Context context) {
        this.context = context;
        return this;
    }

    public String getUrl() {
        return url;
    }
}
