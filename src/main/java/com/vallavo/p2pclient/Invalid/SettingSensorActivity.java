package com.vallavo.p2pclient.Invalid;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.R;

import object.p2pipcam.utils.LuUtil;

/**
 * Retired sensor settings screen: it shows its title and goes back.
 */
public class SettingSensorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_invalid);
        LuUtil.translucentStatusBar(this, true);
        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.settings_sensor_title);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }
}
