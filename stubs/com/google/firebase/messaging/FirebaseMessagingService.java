/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging, which
 * drags in some twenty Play-services AARs). A plain Service with the members the project
 * overrides; nothing connects to a push server. A test makes the service and calls
 * onMessageReceived / onNewToken itself, as the push library would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
        super();
    }

    /** A message came in for this app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** The server dropped messages that were waiting for this app. */
    public void onDeletedMessages() {
    }

    /** This app got a new push token. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
