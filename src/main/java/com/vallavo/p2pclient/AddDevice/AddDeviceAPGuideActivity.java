/*
 * Guides the user through AP-mode setup by checking which Wi-Fi network the phone is on before
 * moving on to binding. When the user taps next, a missing SSID or one not starting with "IPC_"
 * opens the system Wi-Fi settings so the user can join the camera's hotspot. Otherwise it opens
 * the binding screen and passes on the action mode, camera id and password from its own intent.
 * When that screen returns under request code 201, its data is passed to this screen's caller and
 * this screen closes.
 */
package com.vallavo.p2pclient.AddDevice;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.R;

import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.MyUtil;

/**
 *  AP 配网引导界面
 */
public class AddDeviceAPGuideActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AddDeviceAPGuideActivity";

    private ImageButton back;
    private Button next_btn;


    /**
     * Holds the "add_device_action" extra, where -1 means it was absent; it is passed unchanged to
     * the binding screen.
     */
    private int mActionMode = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_device_ap_guide);
        LuUtil.translucentStatusBar(this, true);
        mActionMode = getIntent().getIntExtra("add_device_action", -1);
        // A missing or negative action mode ends this screen.
        if (mActionMode < 0) {
            finish();
        }
        initView();
        initListener();
    }

    private void initListener() {
        back.setOnClickListener(this);
        next_btn.setOnClickListener(this);
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.operation_add_device);
        back = (ImageButton) findViewById(R.id.back_btn);
        next_btn = (Button) findViewById(R.id.next_btn);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.next_btn:
                String ssid = MyUtil.getConnectedSSID(m_context);
                // A null or empty SSID means no Wi-Fi network is connected, so the user is sent to
                // pick one.
                if (ssid == null || ssid.length() == 0) {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                    return;
                }
                // Only a network named with the "IPC_" prefix counts as the camera's access point:
                // "HomeNet" leads to settings, "IPC_1234" continues.
                if (!ssid.startsWith("IPC_") && !ssid.startsWith("IPC_")) {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                    return;
                }
                Intent intent = new Intent(m_context, AddDeviceBindingActivity.class);
                intent.putExtra("add_device_action", mActionMode);
                intent.putExtra("cameraid", getIntent().getStringExtra("cameraid"));
                intent.putExtra("camera_pwd", getIntent().getStringExtra("camera_pwd"));
                // Request code 201 is matched in onActivityResult below.
                startActivityForResult(intent, 201);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 201:
                // Passes back the returned data with result code 201 whatever result code the
                // binding screen gave, so the caller gets the outcome of the whole flow.
                setResult(201,data);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
