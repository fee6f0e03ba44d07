/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging, not used here).
 * Only what the project reads: the data map and the notification's title and body. A test builds
 * one with the public constructors and hands it to onMessageReceived.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData;
    private final Notification mNotification;

    /**
     * notification may be null for a data-only message; data is copied.
     */
    public RemoteMessage(Map<String, String> data, Notification notification) {
        mData = new HashMap<>();
        if (data != null) {
            mData.putAll(data);
        }
        mNotification = notification;
    }

    public Map<String, String> getData() {
        return mData;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        public Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
