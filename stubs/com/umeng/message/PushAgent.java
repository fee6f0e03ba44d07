/*
 * Stand-in for the push library used for China-region accounts (the first commit holds its generated
 * com.umeng.message.push.R) together with its push server, which can't be had here. Only what the app
 * calls at start: register the phone and hand back its registration token, made here once per process.
 * Nothing is ever pushed through it.
 */
package com.umeng.message;

import android.content.Context;

import java.util.UUID;

public class PushAgent {

    private static PushAgent sInstance;

    private final String mDeviceToken = UUID.randomUUID().toString().replace("-", "");

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent();
        }
        return sInstance;
    }

    /** Registers the phone with the push service; the callback gets the phone's token. */
    public void register(IUmengRegisterCallback callback) {
        callback.onSuccess(mDeviceToken);
    }
}
