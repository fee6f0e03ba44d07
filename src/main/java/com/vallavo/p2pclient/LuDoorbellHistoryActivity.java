/*
 * Shows the notice history for one camera. onCreate makes the status bar translucent and sets the
 * layout. It finds the camera whose id arrives in the "cameraid" extra, then puts a
 * NoticeFragmentPage into the content frame. The activity registers itself with DemoApplication on
 * create and removes itself on destroy.
 */
package com.vallavo.p2pclient;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.vallavo.p2pclient.fragment.NoticeFragmentPage;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;

public class LuDoorbellHistoryActivity extends AppCompatActivity {
    private CameraParamsBean mCamModel;
    NoticeFragmentPage mNoticeFragment;
    private static final String TAG = "LuDoorbellHistoryActivity";
    public Context m_context = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DemoApplication.mSelf.addActivity(this);
        m_context = this;
        Window window = getWindow();
        // With a translucent status bar, content is drawn beneath it. The plain View added to the
        // decor view below is as tall as the status bar and fills that strip with the top-bar
        // colour.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup mContentView = (ViewGroup) window.getDecorView();
        View statusBarView = new View(this);
        ViewGroup.LayoutParams layoutParams1  = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LuUtil.getStatusBarHeight(this));
        statusBarView.setLayoutParams(layoutParams1);
        statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        mContentView.addView(statusBarView);
        setContentView(R.layout.activity_device_message);
        String deviceId = getIntent().getStringExtra("cameraid");
        // setupSubviews reads mCamModel.getDid() right after this, so the lookup has to return a
        // camera before it runs.
        mCamModel = BridgeService.mSelf.getCamera(deviceId);
        setupSubviews();
    }

    @Override
    protected void onDestroy() {
        DemoApplication.mSelf.removeActivity(this);
        super.onDestroy();
    }

    private void setupSubviews(){
        // The camera's id is stored through LuDefaultSetting before the fragment is created. The
        // replace call then swaps out whatever fragment is already in content_framelayout.
        LuDefaultSetting.setLastDevFileOperateDevid(m_context,mCamModel.getDid());
        mNoticeFragment = new NoticeFragmentPage(true,"db");
        getSupportFragmentManager().beginTransaction().replace(R.id.content_framelayout,mNoticeFragment).commit();
    }
}
