package com.vallavo.p2pclient;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * The connection state of every device, by did: 0 connecting, 2 online (logged in), 6 timed out,
 * 9 password refused; a device with no state is not connected. Every change is broadcast inside
 * the app as "camera_status_change" with the did in "devid".
 */
public class LuDeviceStateCenter {
    private static final int STATE_NONE = -1;
    private static final int STATE_ONLINE = 2;

    private static LuDeviceStateCenter mInstance = null;

    private final Map<String, Integer> mStates = new HashMap<String, Integer>();
    private Context mContext = null;

    public static synchronized LuDeviceStateCenter getInstance() {
        if (mInstance == null) {
            mInstance = new LuDeviceStateCenter();
        }
        return mInstance;
    }

    public void initDeviceStateCenter(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Also sent when the state stays the same, so that the screens redraw the device.
     */
    public void updateState(int state, String did) {
        if (did == null) {
            return;
        }
        synchronized (mStates) {
            mStates.put(did, state);
        }
        notifyChange(did);
    }

    public void resetState(String did) {
        if (did == null) {
            return;
        }
        synchronized (mStates) {
            mStates.remove(did);
        }
        notifyChange(did);
    }

    public int stateForDevID(String did) {
        synchronized (mStates) {
            Integer state = did == null ? null : mStates.get(did);
            return state == null ? STATE_NONE : state;
        }
    }

    public boolean isOnlineForDevID(String did) {
        return stateForDevID(did) == STATE_ONLINE;
    }

    private void notifyChange(String did) {
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent("camera_status_change");
        intent.putExtra("devid", did);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }
}
