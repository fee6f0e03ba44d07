/*
 * Passes a notification's devid to the login screen. If LoginActivity has no live instance, it
 * starts LoginActivity with the devid in a bundle. Otherwise it hands the devid to that instance's
 * onMessage. PushActivity then finishes at once in every case.
 */
package com.vallavo.p2pclient;

import android.os.Bundle;
import android.util.Log;

import com.vallavo.p2pclient.Login.LoginActivity;

import object.p2pipcam.utils.LuUtil;

public class PushActivity extends BaseActivity {
    private static final String TAG = "PushActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "....onCreate....."+ getIntent());
        if (getIntent() != null) {
            String devid = getIntent().getStringExtra("devid");
            Log.d(TAG, devid + " will open video by PushActivity onCreate " + LoginActivity.mSelf );
            if (LoginActivity.mSelf == null) {
                Bundle bundle = new Bundle();
                // A null devid is left out of the bundle, but the login screen is still opened.
                if (devid != null) bundle.putString("devid", devid);
                LuUtil.gotoActivity(getApplicationContext(), LoginActivity.class,bundle);
            }else{
                LoginActivity.mSelf.onMessage(devid,null );
            }

        }
        finish();
    }
}
