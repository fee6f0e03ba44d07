/*
 * Receives Firebase Cloud Messaging callbacks. Alarm messages are unpacked and handed to
 * Notifications, and refreshed tokens are stored and uploaded through BridgeService.
 */
package com.vallavo.push;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.vallavo.p2pclient.BridgeService;

import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;

import org.json.JSONObject;

public class MyFCMService extends FirebaseMessagingService {

    private static final String TAG = "MyFCMService";

    public MyFCMService() {
        super();
        Log.e(TAG, "OnCreate");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "Message data payload: " + remoteMessage.getData());
        if (remoteMessage.getData() == null) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(remoteMessage.getData());
            Log.d(TAG, "----jsonObj is " + jsonObj);
            // The deviceReport entry holds JSON as a string, so it is parsed a second time to
            // reach fields such as did.
            JSONObject subJson = new JSONObject(jsonObj.getString("deviceReport"));
            Log.d(TAG, "----subJson is " + subJson);
            Notifications.getInstance(this).sendNotification(getApplicationContext(),
                    remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(),
                    subJson);

        }catch(Exception e) {
            // Any failure, such as a missing deviceReport key or a message without a notification
            // part, is only logged, and the message is dropped.
            e.printStackTrace();
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Stores the new FCM token and uploads it through the bridge service.
     *
     * @param mFCMPushToken The new token.
     */
    @Override
    public void onNewToken(String mFCMPushToken) {
        Log.d(TAG, "onNewToken FCM: " + mFCMPushToken);
        if (mFCMPushToken == null) {
            return;
        }

        // The token is kept in the static field for current use and in persistent settings for
        // later runs; BridgeService.mSelf must already exist here.
        LuUtil.mFCMPushToken = mFCMPushToken;
        LuDefaultSetting.setFCMToken(getApplicationContext(), mFCMPushToken);
        BridgeService.mSelf.uploadFCMToken();
    }
}
