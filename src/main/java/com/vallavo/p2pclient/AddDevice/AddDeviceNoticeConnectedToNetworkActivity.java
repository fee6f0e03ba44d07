/*
 * Shows the first step of wired or 4G camera setup: a network-connected picture plus title and
 * message text chosen by the "is4GGuide" extra. It reuses the AP guide layout. Next opens
 * AddDeviceActivity for a result. When that returns with request code 201, its result is passed up
 * with the same code and this screen closes, so a "finished" result closes the whole chain.
 */
package com.vallavo.p2pclient.AddDevice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.R;

import object.p2pipcam.utils.LuUtil;

public class AddDeviceNoticeConnectedToNetworkActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AddDeviceNoticeConnectedToNetworkActivity";

    private ImageButton back;
    private Button next_btn;
    /**
     * Fixed in onCreate from the "is4GGuide" extra; false means the wired-network texts are shown.
     */
    boolean is4GGuide = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_device_ap_guide);
        LuUtil.translucentStatusBar(this,true);
        is4GGuide = getIntent().getBooleanExtra("is4GGuide",false);
        initView();
        initListener();
    }

    private void initListener() {
        back.setOnClickListener(this);
        next_btn.setOnClickListener(this);
    }

    /**
     * Must run after is4GGuide is read, since the texts shown depend on it.
     */
    private void initView() {
        back = (ImageButton) findViewById(R.id.back_btn);
        next_btn = (Button) findViewById(R.id.next_btn);
        ImageView imageView = (ImageView) findViewById(R.id.notice_pic);
        imageView.setImageResource(R.drawable.pic_network_connected);
        if(is4GGuide) {
            ((TextView) findViewById(R.id.title_textview)).setText(R.string.config_net_type_4g_step1_title);
            ((TextView) findViewById(R.id.detail_textview)).setText(R.string.config_net_type_4g_step1_msg);
        }else {
            ((TextView) findViewById(R.id.title_textview)).setText(R.string.config_net_type_wired_step1_title);
            ((TextView) findViewById(R.id.detail_textview)).setText(R.string.config_net_type_wired_step1_msg);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:{
                finish();
                break;
            }
            case R.id.next_btn:{
                Intent extIntent = new Intent(this,AddDeviceActivity.class);
                // Option 5 and "isrootactivity" false are passed on to AddDeviceActivity. Request
                // code 201 is the one onActivityResult below forwards.
                extIntent.putExtra("camera_option", 5);
                extIntent.putExtra("isrootactivity",false);
                startActivityForResult(extIntent,201);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 201 is forwarded. The result code is always sent up as 201, whatever
        // the child returned, and the data is passed through.
        switch (requestCode) {
            case 201:
                setResult(201,data);
                finish();
                break;
            default:
                break;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
