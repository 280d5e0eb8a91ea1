package com.prilaria.android.baseapp.helpers;

/**
 * Posts a reply to a forum topic; a reply is posted and answered like a topic.
 */
public class ForumsPostTopicRepyTask extends ForumsPostTopicTask {

    public ForumsPostTopicRepyTask(Listener listener) {
        super(listener);
    }
}
