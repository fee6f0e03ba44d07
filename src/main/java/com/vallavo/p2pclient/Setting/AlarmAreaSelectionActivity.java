package com.vallavo.p2pclient.Setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.SnapshotCallback;

/**
 * The detection area of the camera named by "cameraid": 16 columns by 12 rows of cells over a
 * picture of the camera (the saved preview, then a fresh snapshot, request 1474). Cell n is entry n
 * of "camera_alarm_area" (1 = watched). Save returns result 2 with the array and
 * "camera_alarm_type" unchanged.
 */
public class AlarmAreaSelectionActivity extends BaseActivity implements View.OnClickListener, SnapshotCallback {
    private static final String TAG = "AlarmAreaSelection";
    private static final int COLUMNS = 16;
    private static final int ROWS = 12;
    private static final int COLOR_SELECTED = 0x80FF3030;
    private static final int COLOR_UNSELECTED = 0x20FFFFFF;
    private String strDID;
    private int mAlarmType;
    private int[] mArea;
    private ImageView area_preview_iv;
    private BridgeService mBridgeService = BridgeService.mSelf;

    // only used to send the snapshot request; the picture comes back through OnSnapshot
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String did, int msgId, String json) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        strDID = intent.getStringExtra("cameraid");
        mAlarmType = intent.getIntExtra("camera_alarm_type", 0);
        mArea = intent.getIntArrayExtra("camera_alarm_area");
        if (mArea == null || mArea.length < COLUMNS * ROWS) {
            mArea = new int[256];
        }
        CameraParamsBean cpb = mBridgeService.getCamera(strDID);
        if (cpb == null) {
            showToast(R.string.unknow_error);
            finish();
            return;
        }
        setContentView(R.layout.settings_area_selection);
        LuUtil.translucentStatusBar(this, true);

        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.settings_area_title);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.save_configuration).setOnClickListener(this);
        area_preview_iv = (ImageView) findViewById(R.id.area_preview_iv);
        // the grid keeps the 16:9 shape of the picture
        View area_lay = findViewById(R.id.area_lay);
        area_lay.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels * 9 / 16;
        buildGrid((LinearLayout) findViewById(R.id.area_grid_lay));

        Bitmap preview = BitmapFactory.decodeFile(cpb.previewPath(this, 0));
        if (preview != null) {
            area_preview_iv.setImageBitmap(preview);
        }
        mBridgeService.setSnapshotCallback(this);
        mServiceStub.sendMessage(strDID, 1474, "{\"SnapShoot.info\":{\"ViCh\":0}}");
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }

    private void buildGrid(LinearLayout grid) {
        for (int row = 0; row < ROWS; row++) {
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            grid.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            for (int col = 0; col < COLUMNS; col++) {
                View cell = new View(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                lp.setMargins(1, 1, 0, 0);
                cell.setTag(row * COLUMNS + col);
                cell.setBackgroundColor(mArea[row * COLUMNS + col] == 1 ? COLOR_SELECTED : COLOR_UNSELECTED);
                cell.setOnClickListener(this);
                line.addView(cell, lp);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof Integer) {
            int index = (Integer) v.getTag();
            mArea[index] = mArea[index] == 1 ? 0 : 1;
            v.setBackgroundColor(mArea[index] == 1 ? COLOR_SELECTED : COLOR_UNSELECTED);
            return;
        }
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.save_configuration:
                Intent data = new Intent();
                data.putExtra("camera_alarm_type", mAlarmType);
                data.putExtra("camera_alarm_area", mArea);
                setResult(2, data);
                finish();
                break;
            default:
                break;
        }
    }

    // runs on BridgeService's snapshot thread
    @Override
    public void OnSnapshot(String did, int type, byte[] data, int len) {
        if (!strDID.equals(did)) return;
        Log.d(TAG, "snapshot type:" + type + " len:" + len);
        final Bitmap bm;
        if (type == 35 || type == 36) {
            bm = mBridgeService.decodeH26xIFrame(did, type, data, len);
        } else {
            bm = BitmapFactory.decodeByteArray(data, 0, len);
        }
        if (bm == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                area_preview_iv.setImageBitmap(bm);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (area_preview_iv != null) {
            mBridgeService.setSnapshotCallback(null);
        }
    }
}
