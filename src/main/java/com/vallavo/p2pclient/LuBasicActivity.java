package com.vallavo.p2pclient;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vallavo.p2pclient.DisplayManager.LuPlayBackStatusView;

import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.utils.LuUtil;

/**
 * Base of screens with the app's own title bar (LuActionBar): applayCustomActionBar puts it above the
 * content. Messages sent to mUIHandler arrive in handleMessage on the UI thread. The bar's back
 * button calls willReturnBack, which closes the screen; its right button calls willEnterEditMode.
 * As the playback status layer's callback, reconnectPlayback does nothing unless a screen has
 * something to restart.
 */
public class LuBasicActivity extends BaseActivity implements LuActionBar.LuActionBarCallback, LuPlayBackStatusView.LuPlayBackStatusViewCallback {

    public String TAG = getClass().getSimpleName();
    public View mActionBar = null;
    public boolean mIsFirstAppear = true;

    public Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            LuBasicActivity.this.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        mUIHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Called after setContentView: the content moves below a new title bar.
     */
    public void applayCustomActionBar(String title) {
        LuActionBar actionBar = new LuActionBar(this);
        actionBar.setNormalTitle(title);
        actionBar.setInterface(this);
        mActionBar = actionBar;

        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            wrapper.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        wrapper.addView(actionBar, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(wrapper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void translucentStatusBar(boolean translucent) {
        LuUtil.translucentStatusBar(this, translucent);
    }

    public void hideActionBar(boolean hide) {
        if (mActionBar != null) {
            mActionBar.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    public void showMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Finds and sets up the screen's views; screens override it.
     */
    public void setupSubviews() {
    }

    public void handleMessage(Message msg) {
    }

    @Override
    public void willReturnBack() {
        finish();
    }

    @Override
    public void willEnterEditMode(boolean isEdit) {
    }

    @Override
    public void reconnectPlayback() {
    }
}
