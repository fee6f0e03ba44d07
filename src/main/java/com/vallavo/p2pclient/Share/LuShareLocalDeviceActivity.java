/*
 * Status screen for sharing local devices. Each time it comes to the front it rereads the share
 * UID and the list of shared devices from the LuCameraShareManager singleton and shows both
 * states. Two underlined links open LuSetShareUIDActivity to set the UID and
 * LuSetShareChannelActivity to choose devices. Refreshing in onResume instead of onCreate makes
 * changes saved on those screens appear when the user returns.
 */
package com.vallavo.p2pclient.Share;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.R;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.camera.LuCameraShareManager;
import object.p2pipcam.utils.LuUtil;

public class LuShareLocalDeviceActivity extends BaseActivity {
    TextView tv_set_share_device;
    TextView tv_set_share_device_state;
    TextView tv_set_uid;
    TextView tv_set_uid_state;

    /**
     * Replaced with the manager's list on every onResume; the empty list is only the starting
     * value.
     */
    List<String> shareList = new ArrayList<>();
    /**
     * Cached in onResume and read by the device-link click handler to decide whether device
     * selection is allowed.
     */
    String shareUID;

    private static final String TAG = "ShareLocalDevice";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_share_local_device);
        LuUtil.translucentStatusBar(this,true);
        setupSubviews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The tv_* views used here are assigned in setupSubviews, which onCreate runs before the
        // first onResume.
        shareUID = LuCameraShareManager.shareInstance().getShareUID();
        if (shareUID == null){
            tv_set_uid_state.setText("未设置本机UID，远程访问不了");
            tv_set_uid.setText("设置本机UID");
        }else{
            tv_set_uid_state.setText("UID: " + shareUID);
            tv_set_uid.setText("修改本机UID");
        }

        shareList = LuCameraShareManager.shareInstance().getShareDeviceList();
        // The count text uses the list size: three chosen devices read "已选择 3 个需要共享的设备". An empty
        // list shows the no-video-source notice instead.
        if (shareList.size() > 0){
            tv_set_share_device_state.setText("已选择 " + shareList.size() + " 个需要共享的设备");
        }else{
            tv_set_share_device_state.setText("未设置需要共享的设备，无视频源");
        }
    }

    void setupSubviews(){
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tv_set_share_device = (TextView) findViewById(R.id.tv_set_share_device);
        // setFlags replaces every paint flag, including anti-aliasing, so anti-aliasing is
        // switched back on in the next line.
        tv_set_share_device.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_set_share_device.getPaint().setAntiAlias(true);
        tv_set_share_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Devices can only be chosen after a UID exists. This checks the value cached at
                // the last onResume, which is current because the UID screen returns through
                // onResume.
                if (shareUID == null){
                    showToast("请先设置本地UID");
                    return;
                }

                Intent intent = new Intent(m_context, LuSetShareChannelActivity.class);
                startActivity(intent);
            }
        });
        tv_set_share_device_state = (TextView) findViewById(R.id.tv_set_share_device_state);

        tv_set_uid = (TextView) findViewById(R.id.tv_set_uid);
        tv_set_uid.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_set_uid.getPaint().setAntiAlias(true);
        tv_set_uid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(m_context, LuSetShareUIDActivity.class);
                startActivity(intent);
            }
        });
        tv_set_uid_state = (TextView) findViewById(R.id.tv_set_uid_state);
    }
}
