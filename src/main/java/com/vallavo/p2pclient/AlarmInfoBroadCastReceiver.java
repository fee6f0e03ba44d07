package com.vallavo.p2pclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registered by MainActivity for "com.intent.ALARM"; it logs what arrives.
 */
public class AlarmInfoBroadCastReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmInfoBroadCast";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "alarm broadcast: " + intent + " " + intent.getExtras());
    }
}
