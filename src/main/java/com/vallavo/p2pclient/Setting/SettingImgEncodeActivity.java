/*
 * Lets the user view and edit a camera's video encode settings for its main and sub stream. On
 * creation it reads the camera id from the intent, registers a ServiceStub with the bridge service
 * and asks the device for its current settings. Device events come in on the stub and are handed
 * to P2PMsgHandler as messages: a get response fills the shared config struct and refreshes the
 * widgets, and a set response shows a toast. Widget listeners write each user change straight into
 * the config entry for the selected stream, and Save sends the whole struct back as JSON.
 */
package com.vallavo.p2pclient.Setting;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.ComboBox;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the camera's video encode settings
 *
 */
public class SettingImgEncodeActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private View view;
    private ImageButton back;
    private Button main_stream_btn, sub_stream_btn;
    private ComboBox resolution_cb, encoder_cb, bitrate_control_cb;
    private SeekBar encode_seekbar, framerate_seekbar;
    private TextView framerate_tv, pic_quality_tv;
    private Button save_btn;

    /**
     * Index into VideoEncode of the stream being edited, 0 after the main stream button and 1
     * after the sub stream button; every listener and updateUIfromDevice read and write only that
     * entry.
     */
    private int CurStreamIndex = 0;
    private String strDID = "", TAG = "SettingImgEncode";
    private CameraParamsBean mCameraParamsBean = null;
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * Holds the configuration of both streams; it is filled by parseJSON on a get response, edited
     * in place by the listeners and serialized whole by the save button.
     */
    private JSONStructProtocal.IPCNetVideoEncodeCfg_st mIPCNetVideoEncodeCfg_st = mJSONStructProtocal.new IPCNetVideoEncodeCfg_st();

    private String[] mEncoderList;
    private String[] mResolutionList, mRateCtrl;

    /**
     * Taken from the bridge's static instance when the activity is built, and set to null in
     * onDestroy once the stub has been removed.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    /**
     * Turns each device event into a Message whose what is the event type, with the raw JSON text
     * stored under "json" in its bundle, so that all parsing and UI work happens in P2PMsgHandler.
     */
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String did, int event_type, String strJsonData) {
            Log.d(TAG, "msg:" + event_type);
            Bundle tmpBundle = new Bundle();
            Message tmpMessage = P2PMsgHandler.obtainMessage();
            tmpMessage.what = event_type;
            tmpBundle.putString("json", strJsonData);
            tmpMessage.setData(tmpBundle);
            P2PMsgHandler.sendMessage(tmpMessage);
        }
    };

    private Handler P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int type = msg.what;
            JSONObject json = null;
            String strJsonData = bundle.getString("json");
            // A payload that is not valid JSON leaves json null, and the message is then dropped
            // without any feedback.
            try {
                json = new JSONObject(strJsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (json == null)
                return;

            switch (type) {
                case 1057: // IPC_VIDEO_ENC_GET_RESP
                    Log.d(TAG, "Parse json");
                    // If parseJSON returns false, the widgets keep whatever they showed before.
                    if (mIPCNetVideoEncodeCfg_st.parseJSON(json)) {
                        Log.d(TAG, "IPC_VIDEO_ENC_GET_RESP");
                        updateUIfromDevice();
                    }
                    break;

                case 1055: // set response
                    try {
                        // A missing "ret" field throws and shows the unknown error toast; a
                        // non-zero value shows the failure toast and leaves the screen open so the
                        // user can save again.
                        int ret = json.getInt("ret");
                        if (ret == 0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.setting_ok), Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.setting_failed), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getString(R.string.unknow_error), Toast.LENGTH_LONG).show();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);//Remove title

        // Runs before the layout is set so that strDID is ready for the request sent at the end of
        // onCreate.
        getDataFromOther();
        setContentView(R.layout.img_encode_setting_layout);

        LuUtil.translucentStatusBar(this, true);
        initData();
        initView();
        setListener();

        // The stub is registered before the get request is sent, so the device's reply has a
        // receiver.
        mBridgeService.setServiceStub(mServiceStub);
        Cmds.IPCNetGetVideoEncodeSetting(mServiceStub, strDID);
    }

    /**
     * Looks up the platform "status_bar_height" dimension by name and returns its size in pixels
     * as an offset.
     */
    private static int getStatusBarHeight(Activity aty) {
        Resources res = aty.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        int result = res.getDimensionPixelOffset(resourceId);
        Log.e("TAG", "" + resourceId + " -> " + result);
        return result;
    }

    /**
     * Reads the "cameraid" extra and looks up the cached camera bean for it; when no bean exists
     * the activity is asked to finish.
     */
    private void getDataFromOther() {
        Intent intent = getIntent();
        strDID = intent.getStringExtra("cameraid");
        Log.i("info", "did:" + strDID);
        mCameraParamsBean = BridgeService.getCameraBean(strDID);
        if (mCameraParamsBean == null) {
            finish();
        }


    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.back_btn);
        main_stream_btn = (Button) findViewById(R.id.main_stream_btn);
        sub_stream_btn = (Button) findViewById(R.id.sub_stream_btn);
        encoder_cb = (ComboBox) findViewById(R.id.encoder_cb);
        bitrate_control_cb = (ComboBox) findViewById(R.id.bitrate_control_cb);
        resolution_cb = (ComboBox) findViewById(R.id.resolution_cb);
        encode_seekbar = (SeekBar) findViewById(R.id.encode_seekbar);
        framerate_seekbar = (SeekBar) findViewById(R.id.framerate_seekbar);
        pic_quality_tv = (TextView) findViewById(R.id.pic_quality_tv);
        framerate_tv = (TextView) findViewById(R.id.framerate_tv);
        // The bitrate slider's range is 0 to 8192 Kbit/s. The frame rate maximum of 30 holds only
        // until updateUIfromDevice sets it from the chosen resolution.
        encode_seekbar.setMax(8192);
        framerate_seekbar.setMax(30);
        save_btn = (Button) findViewById(R.id.save_btn);
        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.setting_video_encode);
    }

    private void setListener() {
        back.setOnClickListener(this);
        save_btn.setOnClickListener(this);

        main_stream_btn.setOnClickListener(this);
        sub_stream_btn.setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        encoder_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Stores the encoder name at the picked position. Choosing MJPEG only shows a
                // toast; the value stays in the struct and is sent on save.
                mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Encode = mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].OpionEncode[position];
                if (mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Encode.contentEquals("ENC_MJPEG"))
                {
                    Toast.makeText(SettingImgEncodeActivity.this, R.string.str_change_not_support,Toast.LENGTH_LONG).show();
                }
            }
        });
        bitrate_control_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The list position is stored directly as RateCtrl, which relies on the order VBR
                // at 0 and CBR at 1 that updateUIfromDevice sets up.
                mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].RateCtrl = position;
            }
        });

        resolution_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Copies width and height from the picked option; the frame rate slider's maximum
                // is not changed here.
                mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Height = mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].VideoResolutionOpt[position].Height;
                mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Witdh = mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].VideoResolutionOpt[position].Witdh;
            }
        });

        encode_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // There is no fromUser check here, so the setProgress call in updateUIfromDevice
                // also passes through this listener and writes the same Bitrate back.
                pic_quality_tv.setText(progress + "Kbit/s");
                mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Bitrate = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        framerate_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes made by code, such as setProgress or a setMax that clamps the progress,
                // arrive with fromUser false and are skipped, so they never rewrite FrameRate.
                if (fromUser == false) {
                    return;
                }
                framerate_tv.setText(progress + "");
                mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].FrameRate = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Required by the AdapterView.OnItemClickListener interface; it has no body.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
            case R.id.cancel_btn:
                finish();
                break;

            // Switching streams restyles the two buttons and reloads the widgets from the other
            // entry. Edits already made to the first stream stay in the struct and are also sent
            // on save.
            case R.id.main_stream_btn:
                sub_stream_btn.setBackgroundResource(R.drawable.btn_rect_border);
                sub_stream_btn.setTextColor(getResources().getColor(R.color.color_top_bg));
                main_stream_btn.setBackgroundResource(R.drawable.btn_rect);
                main_stream_btn.setTextColor(getResources().getColor(R.color.white));
                CurStreamIndex = 0;
                updateUIfromDevice();
                break;

            case R.id.sub_stream_btn:
                sub_stream_btn.setBackgroundResource(R.drawable.btn_rect);
                sub_stream_btn.setTextColor(getResources().getColor(R.color.white));
                main_stream_btn.setBackgroundResource(R.drawable.btn_rect_border);
                main_stream_btn.setTextColor(getResources().getColor(R.color.color_top_bg));
                CurStreamIndex = 1;
                updateUIfromDevice();
                break;

            case R.id.save_btn:
                // Sends the configuration for both streams; the device's answer comes back as
                // event 1055 through the stub.
                Cmds.IPCNetSetVideoEncodeSetting(mServiceStub, strDID, mIPCNetVideoEncodeCfg_st.toJSONString());
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the stub stops the bridge from delivering events to this closed activity.
        if (mBridgeService != null) {
            mBridgeService.removeServiceStub(mServiceStub);
            mBridgeService = null;
        }
    }

    /**
     * Rebuilds the encoder, rate control and resolution lists for the current stream and sets
     * every widget to that stream's stored values. When no option matches, each selection falls
     * back to 0, and when several match, the last one is used.
     */
    private void updateUIfromDevice() {
        mEncoderList = new String[mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].OpionEncode.length];
        int cur_sel = 0;
        for (int i = 0; i < mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].OpionEncode.length; i++) {
            mEncoderList[i] = mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].OpionEncode[i];
            Log.e(TAG, i + ":" + mEncoderList[i] + " cur:" + mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Encode);
            if (mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Encode.contentEquals(mEncoderList[i])) {
                cur_sel = i;
            }
        }
        Log.d(TAG, "cur_sel:" + cur_sel);
        encoder_cb.setData(mEncoderList);
        encoder_cb.setCurPos(cur_sel);

        // Labels in fixed order so that a RateCtrl value of 0 or 1 can be used directly as the
        // list position.
        mRateCtrl = new String[2];
        mRateCtrl[0] = "VBR";
        mRateCtrl[1] = "CBR";
        bitrate_control_cb.setData(mRateCtrl);
        bitrate_control_cb.setCurPos(mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].RateCtrl);

        // Each option is labelled as width x height; for example, a width of 1920 and a height of
        // 1080 give "1920x1080".
        mResolutionList = new String[mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].VideoResolutionOptNum];

        cur_sel = 0;
        JSONStructProtocal.IPCNetVideoResolutionOpt_st mIPCNetVideoResolutionOpt_st;
        for (int i = 0; i < mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].VideoResolutionOpt.length; i++) {
            mIPCNetVideoResolutionOpt_st = mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].VideoResolutionOpt[i];
            mResolutionList[i] = mIPCNetVideoResolutionOpt_st.Witdh + "x" + mIPCNetVideoResolutionOpt_st.Height;
            if (mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Height == mIPCNetVideoResolutionOpt_st.Height
                    && mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Witdh == mIPCNetVideoResolutionOpt_st.Witdh) {
                // The frame rate slider is limited to the matching resolution's Frate; for
                // example, with a Frate of 25 the slider runs from 0 to 25.
                framerate_seekbar.setMax(mIPCNetVideoResolutionOpt_st.Frate);
                cur_sel = i;
            }
        }
        resolution_cb.setData(mResolutionList);
        resolution_cb.setCurPos(cur_sel);

        pic_quality_tv.setText("" + mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Bitrate + "Kbit/s");
        // The progress is clamped to the slider's maximum of 8192, and the bitrate listener writes
        // the result back into Bitrate.
        encode_seekbar.setProgress(mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].Bitrate);

        framerate_tv.setText("" + mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].FrameRate);
        framerate_seekbar.setProgress(mIPCNetVideoEncodeCfg_st.VideoEncode[CurStreamIndex].FrameRate);
    }

    /**
     * Called from onCreate between setting the layout and creating the views; it has no body.
     */
    private void initData() {
    }
}
