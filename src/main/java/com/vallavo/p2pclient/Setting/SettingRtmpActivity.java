/*
 * Shows and edits the RTMP push settings of one camera, one video input channel at a time.
 * onCreate reads the camera id from the intent, shows a spinner, registers mServiceStub with the
 * BridgeService and asks for the config on a worker thread. The reply reaches onMessageRecieve, is
 * passed to P2PMsgHandler on the UI thread, and is parsed into mIPCNetRtmpCfg_st, which then fills
 * the form. The toggle buttons and the stream choice write straight into the current channel's
 * struct, while URL, user and password stay in the text fields until the channel changes or Save
 * is pressed. Save serializes the whole struct and sends it, and a delayed runnable takes down the
 * spinner if no success arrives in time.
 */
package com.vallavo.p2pclient.Setting;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import java.util.Timer;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.ComboBox;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingRtmpActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 10 * 900 = 9000 ms: how long the spinner may stay up after the initial load or after each
     * save before runnable dismisses it.
     */
    private static final int INITTIMEOUT = 10 * 900;
    private String TAG = "SettingRtmpActivity";
    private ProgressDialog progressDialog;
    /**
     * Read by runnable: when true, the timeout leaves the dialog alone. It is set to true in
     * mHandler's WIFIPARAMS and OVER cases.
     */
    private boolean successFlag = false;
    private final int END = 1;
    private final int WIFIPARAMS = 1;
    private final int SCANPARAMS = 2;
    private final int OVER = 3;
    private final int TIMEOUT = 4;
    private ProgressDialog scanDialog;
    private CameraParamsBean mCameraParamsBean = null;
    private int result;
    private String strDID;
    private int CAMERAPARAM = -1;
    private Timer mTimerTimeOut;
    private boolean isTimerOver = false;

    private Button btnOk;
    private ImageButton btnCancel;
    private EditText url_et;
    private EditText usr_et;
    private EditText pwd_et;
    private ComboBox rtmp_video_in_index_cb;
    private ComboBox rtmp_video_stream_cb;
    private Button push_enable_cb;
    Button save_configuration;
    private Button video_avaiable_cb;
    private Button audio_avaiable_cb;
    /**
     * setListener replaces this array with one sized by the camera's channel count.
     */
    private String[] videoInIndexArray = new String[1];
    /**
     * Entry 0 is the main stream and entry 1 the sub stream; the chosen index is stored as the
     * channel's Ch.
     */
    private String[] videoStreamArray = new String[2];


    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * Holds the config of every channel; Chnl is indexed by the position of
     * rtmp_video_in_index_cb. It is filled by parseJSON, changed by the UI and serialized on save.
     */
    private JSONStructProtocal.IPCNetRtmpCfg_st mIPCNetRtmpCfg_st = mJSONStructProtocal.new IPCNetRtmpCfg_st();

    private BridgeService mBridgeService = BridgeService.mSelf;
    // Forwards messages from the service to the UI thread handler
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String did, int msgType, String param) {
            Log.d(TAG, "msg:" + msgType);
            // The payload travels in the Bundle under the key "json", which P2PMsgHandler reads
            // back; msgType is passed through unchanged as msg.what.
            Bundle bd = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = msgType;
            bd.putString("json", param);
            msg.setData(bd);
            P2PMsgHandler.sendMessage(msg);
        }
    };
    /**
     * Channel whose URL, user and password the text fields currently show. updateUiToCfg writes
     * the fields back into this channel before they are overwritten.
     */
    private int mPrevVi = 0;
    private Handler P2PMsgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int msgId = msg.what;
            String strJSON = data.getString("json");
            JSONObject oJSON = null;
            try {

                // Malformed JSON leaves oJSON null, so the message is dropped by the check below
                // and the spinner stays up until the timeout.
                oJSON = new JSONObject(strJSON);
            } catch (JSONException e) {

                e.printStackTrace();
            }
            if (oJSON == null) return;

            switch (msgId) {
                // The reply is parsed into the shared config. The form is refreshed only when
                // parseJSON returns true, but the spinner is dismissed either way.
                case 1530: {
                    if (mIPCNetRtmpCfg_st.parseJSON(oJSON)) {
                        updateUiFromCfg();
                    }
                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case WIFIPARAMS:
                    successFlag = true;

                    if (progressDialog.isShowing()) {

                        progressDialog.cancel();
                    }
                    break;
                case SCANPARAMS:
                    if (scanDialog.isShowing()) {
                        scanDialog.cancel();
                        if (!isTimerOver)
                            mTimerTimeOut.cancel();
                    }

                    break;
                case OVER:
                    successFlag = true;
                    // result 1 shows the success toast and closes the screen, 0 shows the failure
                    // toast, and any other value shows nothing.
                    if (result == 1) {
                        Log.d("tag", "over");
                        showToast(R.string.wifi_set_success);
                        finish();

                    } else if (result == 0) {
                        showToast(R.string.wifi_set_failed);
                    }
                    break;
                case TIMEOUT:
                    if (scanDialog.isShowing()) {

                        scanDialog.cancel();
                    }
                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;

            }
        }
    };
    /**
     * Posted INITTIMEOUT after the load or a save. It only hides the spinner unless successFlag is
     * set; the request itself is not cancelled.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!successFlag && progressDialog.isShowing()) {
                progressDialog.dismiss();

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setListener, which reads mCameraParamsBean.getChannelNum(), and before
        // the request that uses strDID.
        getDataFromOther();
        // Android requires requestWindowFeature to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);   //去除标题
        setContentView(R.layout.setting_rtmp);

        LuUtil.translucentStatusBar(this, true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.eth_getparams));
        progressDialog.show();
        mHandler.postDelayed(runnable, INITTIMEOUT);

        findView();
        setListener();
        // The stub is registered before the request thread starts, so the reply can reach this
        // activity.
        mBridgeService.setServiceStub(mServiceStub);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The command runs off the UI thread; its answer comes back through
                // mServiceStub.onMessageRecieve.
                Cmds.IPCNetGetRtmpCfg(mServiceStub, strDID);
            }
        }).start();
        // A camera without RTMP support only gets a toast here; the request is still sent and the
        // screen stays open.
        if (!mCameraParamsBean.isSupportThisFunc("RTMP")) {
            showToast(R.string.str_not_support_func);
        }
    }

    @Override
    protected void onPause() {
        // Calling overridePendingTransition in onPause applies the slide animation when this
        // screen is left.
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }

    private void getDataFromOther() {
        Intent intent = getIntent();
        strDID = intent.getStringExtra("cameraid");
        // The camera bean is looked up from the running BridgeService by the id passed in the
        // intent.
        mCameraParamsBean = BridgeService.mSelf.getCamera(strDID);
    }

    private void findView() {

        btnOk = (Button) findViewById(R.id.save_btn);
        btnCancel = (ImageButton) findViewById(R.id.back_btn);

        url_et = (EditText) findViewById(R.id.url_et);
        usr_et = (EditText) findViewById(R.id.usr_et);
        pwd_et = (EditText) findViewById(R.id.pwd_et);

        rtmp_video_in_index_cb = (ComboBox) findViewById(R.id.rtmp_video_in_index_cb);
        rtmp_video_stream_cb = (ComboBox) findViewById(R.id.rtmp_video_stream_cb);
        push_enable_cb = (Button) findViewById(R.id.push_enable_cb);
        save_configuration = (Button) findViewById(R.id.save_configuration);
        video_avaiable_cb = (Button) findViewById(R.id.video_avaiable_cb);
        audio_avaiable_cb = (Button) findViewById(R.id.audio_avaiable_cb);
    }

    private void setListener() {
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        save_configuration.setOnClickListener(this);
        push_enable_cb.setOnClickListener(this);
        // Back is swallowed while the spinner shows, so the user waits for the reply or the
        // timeout.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) { //监听按键
                    return true;
                }
                return false;
            }
        });

        // One label per channel, made of str_video_chanel plus the index; for example, 2 channels
        // give the prefix followed by "0" and by "1".
        videoInIndexArray =new String[mCameraParamsBean.getChannelNum()];
        for(int i=0; i<videoInIndexArray.length; i++){
            videoInIndexArray[i] = getString(R.string.str_video_chanel)+i;
        }

        rtmp_video_in_index_cb.setData(videoInIndexArray);
        rtmp_video_in_index_cb.setCurPos(0);
        rtmp_video_in_index_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Picking the already shown channel does nothing. Otherwise the text fields are
                // saved into the old channel mPrevVi, then the form is reloaded from the position
                // the combo box now reports.
                if (mPrevVi != pos) {
                    updateUiToCfg(mPrevVi);
                    updateUiFromCfg();
                    mPrevVi = pos;
                }
            }
        });

        videoStreamArray[0] = getString(R.string.str_main_stream);
        videoStreamArray[1] = getString(R.string.str_sub_stream);
        rtmp_video_stream_cb.setData(videoStreamArray);
        rtmp_video_stream_cb.setCurPos(0);
        rtmp_video_stream_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // The stream choice is stored at once in the current channel's Ch; a null channel
                // is skipped.
                int vi = rtmp_video_in_index_cb.getCurPos();
                JSONStructProtocal.IPCNetRtmpChnlCfg_st pIPCNetRtmpChnlCfg_st = mIPCNetRtmpCfg_st.Chnl[vi];
                if (pIPCNetRtmpChnlCfg_st != null) {
                    pIPCNetRtmpChnlCfg_st.Ch = pos;
                }
            }
        });

        video_avaiable_cb.setOnClickListener(this);
        audio_avaiable_cb.setOnClickListener(this);
    }

    private PopupWindow popupWindow;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity closes popupWindow if it is showing.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Copies only the three text fields into channel vi; Enable, PushVideo, PushAudio and Ch are
     * written directly when their controls change. A null channel leaves the config untouched.
     */
    private void updateUiToCfg(int vi) {
        JSONStructProtocal.IPCNetRtmpChnlCfg_st pIPCNetRtmpChnlCfg_st = mIPCNetRtmpCfg_st.Chnl[vi];
        if (pIPCNetRtmpChnlCfg_st == null) {
            return;
        }
        pIPCNetRtmpChnlCfg_st.Url = url_et.getText().toString();
        pIPCNetRtmpChnlCfg_st.Usr = usr_et.getText().toString();
        pIPCNetRtmpChnlCfg_st.Pwd = pwd_et.getText().toString();

    }

    /**
     * Reads the channel from the combo box's current position and sets the text fields, the stream
     * choice and the three toggle backgrounds from it.
     */
    private void updateUiFromCfg() {
        int vi = rtmp_video_in_index_cb.getCurPos();
        JSONStructProtocal.IPCNetRtmpChnlCfg_st pIPCNetRtmpChnlCfg_st = mIPCNetRtmpCfg_st.Chnl[vi];
        url_et.setText(pIPCNetRtmpChnlCfg_st.Url);
        usr_et.setText(pIPCNetRtmpChnlCfg_st.Usr);
        pwd_et.setText(pIPCNetRtmpChnlCfg_st.Pwd);
        rtmp_video_stream_cb.setCurPos(pIPCNetRtmpChnlCfg_st.Ch);


        if (pIPCNetRtmpChnlCfg_st.Enable) {
            push_enable_cb.setBackgroundResource(R.drawable.btn_enable);
        } else {
            push_enable_cb.setBackgroundResource(R.drawable.btn_disable);
        }

        if(pIPCNetRtmpChnlCfg_st.PushVideo) {
            video_avaiable_cb.setBackgroundResource(R.drawable.btn_enable);
        } else {
            video_avaiable_cb.setBackgroundResource(R.drawable.btn_disable);
        }

        if(pIPCNetRtmpChnlCfg_st.PushAudio) {
            audio_avaiable_cb.setBackgroundResource(R.drawable.btn_enable);
        } else {
            audio_avaiable_cb.setBackgroundResource(R.drawable.btn_disable);
        }
    }

    /**
     * Save sends the whole config; the three toggles flip a flag of the current channel in memory
     * and update their own background, and that change reaches the camera only on the next save.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.save_configuration:
                // The do/while(false) lets break leave this case early without sending anything.
                do {
                    // On an unsupported camera nothing is sent and no spinner is shown.
                    if (!mCameraParamsBean.isSupportThisFunc("RTMP")) {
                        showToast(R.string.str_not_support_func);
                        break;
                    }

                    // The same dialog is reused, with the message switched from loading to saving.
                    progressDialog.setMessage(getString(R.string.eth_setparams));
                    progressDialog.show();
                    // Each save restarts the timeout runnable. An earlier pending one is removed
                    // first.
                    mHandler.removeCallbacks(runnable);
                    mHandler.postDelayed(runnable, INITTIMEOUT);
                    // The current form is flushed into channel mPrevVi first; otherwise text typed
                    // since the last channel switch would not be in the JSON.
                    updateUiToCfg(mPrevVi);
                    String strCfg = mIPCNetRtmpCfg_st.toJSONString();
                    // When serialization yields null, nothing is sent and the spinner stays until
                    // runnable fires.
                    if (strCfg != null) {
                        Cmds.IPCNetSetRtmpCfg(mServiceStub, strDID, strCfg);
                    }
                } while (false);
                break;
            case R.id.push_enable_cb:
                do {
                    int vi = rtmp_video_in_index_cb.getCurPos();
                    JSONStructProtocal.IPCNetRtmpChnlCfg_st pIPCNetRtmpChnlCfg_st = mIPCNetRtmpCfg_st.Chnl[vi];
                    if (pIPCNetRtmpChnlCfg_st == null) {
                        break;
                    }
                    // Flipped in memory only; a null channel is skipped by the break above.
                    pIPCNetRtmpChnlCfg_st.Enable = !pIPCNetRtmpChnlCfg_st.Enable;
                    if (pIPCNetRtmpChnlCfg_st.Enable) {
                        v.setBackgroundResource(R.drawable.btn_enable);
                    } else {
                        v.setBackgroundResource(R.drawable.btn_disable);
                    }
                } while (false);
                break;
            case R.id.video_avaiable_cb:
                do {
                    int vi = rtmp_video_in_index_cb.getCurPos();
                    JSONStructProtocal.IPCNetRtmpChnlCfg_st pIPCNetRtmpChnlCfg_st = mIPCNetRtmpCfg_st.Chnl[vi];
                    if (pIPCNetRtmpChnlCfg_st == null) {
                        break;
                    }
                    // Same pattern as Enable, for whether video is pushed on this channel.
                    pIPCNetRtmpChnlCfg_st.PushVideo = !pIPCNetRtmpChnlCfg_st.PushVideo;
                    if (pIPCNetRtmpChnlCfg_st.PushVideo) {
                        v.setBackgroundResource(R.drawable.btn_enable);
                    } else {
                        v.setBackgroundResource(R.drawable.btn_disable);
                    }
                } while (false);
                break;
            case R.id.audio_avaiable_cb:
                do {
                    int vi = rtmp_video_in_index_cb.getCurPos();
                    JSONStructProtocal.IPCNetRtmpChnlCfg_st pIPCNetRtmpChnlCfg_st = mIPCNetRtmpCfg_st.Chnl[vi];
                    if (pIPCNetRtmpChnlCfg_st == null) {
                        break;
                    }
                    // Same pattern again, for whether audio is pushed on this channel.
                    pIPCNetRtmpChnlCfg_st.PushAudio = !pIPCNetRtmpChnlCfg_st.PushAudio;
                    if (pIPCNetRtmpChnlCfg_st.PushAudio) {
                        v.setBackgroundResource(R.drawable.btn_enable);
                    } else {
                        v.setBackgroundResource(R.drawable.btn_disable);
                    }
                } while (false);
                break;
            default:
                break;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the stub so the service no longer forwards messages to this destroyed activity.
        mBridgeService.unbindSetNull(mServiceStub);
    }


    @Override
    public void showToast(String msg) {
        // Text messages use the short toast duration.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    @Override
    public void showToast(int resId) {
        // Messages given by resource id are resolved first and shown with the long duration.
        Toast.makeText(this, getResources().getString(resId), Toast.LENGTH_LONG).show();
    }
}
