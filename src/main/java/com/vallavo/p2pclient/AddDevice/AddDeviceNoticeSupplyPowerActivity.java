/*
 * Tells the user to power the camera during device setup, then opens the next setup screen chosen
 * by the add-mode code in the "add_device_action" extra. onCreate reads that code, onClick maps it
 * to the next activity, and every child is started with request code 201. When a child returns
 * with request 201, this screen passes its data back with result code 201 and closes, so the whole
 * chain of setup screens unwinds together. A help button opens a one-button dialog with reset
 * guidance.
 */
package com.vallavo.p2pclient.AddDevice;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.R;

import object.p2pipcam.utils.LuUtil;

public class AddDeviceNoticeSupplyPowerActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AddDeviceNoticeSupplyPowerActivity";
    private ImageButton back;
    private Button next_btn;
    private int mActionMode = -1;// 添加设备模式，分热点模式添加和网络模式添加
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(getWindow().FEATURE_NO_TITLE);//去掉标题

        setContentView(R.layout.add_device_notice_supply_power);
        LuUtil.translucentStatusBar(this,true);
        Intent intent = this.getIntent();
        mActionMode = intent.getIntExtra("add_device_action", -1);
        // A missing extra gives -1. finish() only schedules closing, so initView and initListener
        // still run on the inflated layout.
        if(mActionMode < 0)
        {
            finish();
        }

        initView();
        initListener();
    }
    private void initListener()
    {
        back.setOnClickListener(this);
        next_btn.setOnClickListener(this);
        findViewById(R.id.help_btn).setOnClickListener(this);
    }

    private void initView()
    {
        ((TextView)findViewById(R.id.tv_camera_setting)).setText(R.string.operation_add_device);
        back = (ImageButton)findViewById(R.id.back_btn);
        next_btn = (Button)findViewById(R.id.next_btn);
    }
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.back_btn:
                this.finish();
                break;
            case R.id.next_btn:
                // The mode code is compared against both string resource IDs and view IDs, so a
                // caller may pass either kind.
                if (mActionMode == R.string.add_device_in_network) {

                    Intent intent = new Intent(AddDeviceNoticeSupplyPowerActivity.this, AddDeviceNoticeConnectedToNetworkActivity.class);
                    intent.putExtra("add_device_action", R.string.add_device_in_network);
                    startActivityForResult(intent,201);
                }
                else if(mActionMode == R.id.add_voice_qrcode_config_lay){
                    Intent intent = new Intent(this, AddDeviceByInputWiFiPasswdActivity.class);
                    intent.putExtra("add_device_action", mActionMode);
                    this.startActivityForResult(intent, 201);
                }
                else if (mActionMode == R.id.add_device_and_config_wifi_by_ap_lay) {
                    Intent intent = new Intent(this, AddDeviceByInputWiFiPasswdActivity.class);
                    intent.putExtra("add_device_action", mActionMode);
                    this.startActivityForResult(intent, 201);
                }
                else if (mActionMode == R.id.add_device_in_network_lay) {

                    Intent intent = new Intent(AddDeviceNoticeSupplyPowerActivity.this, AddDeviceNoticeConnectedToNetworkActivity.class);
                    intent.putExtra("add_device_action", R.string.add_device_in_network);
                    startActivityForResult(intent,201);
                }
                else if (mActionMode == R.id.add_4g_dev_lay) {

                    Intent intent = new Intent(AddDeviceNoticeSupplyPowerActivity.this, AddDeviceNoticeConnectedToNetworkActivity.class);
                    intent.putExtra("add_device_action", R.string.add_device_in_network);
                    // This flag is the only thing that separates the 4G path from the plain
                    // in-network path.
                    intent.putExtra("is4GGuide", true);
                    startActivityForResult(intent,201);
                }
                // A code that matches none of the branches leaves the user on this screen.
                break;
            case R.id.help_btn:
                // Full-screen translucent dialog built by hand from the OK-dialog layout; its
                // single button only dismisses it.
                final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                lDialog.setContentView(R.layout.r_okdialogview);
                TextView title = (TextView) lDialog.findViewById(R.id.dialog_title);
                title.setText("指示灯未闪烁");
                TextView message_view = (TextView) lDialog.findViewById(R.id.dialog_message);
                message_view.setText(R.string.config_reset_guide);
                Button cancel = (Button) lDialog.findViewById(R.id.ok);
                cancel.setText(R.string.str_ok);
                cancel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        lDialog.dismiss();
                    }
                });
                lDialog.show();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // The result code passed up is the request code, 201, not the child's resultCode, so the
        // caller sees 201 whatever the child returned.
        if(requestCode == 201) {
            setResult(requestCode, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
