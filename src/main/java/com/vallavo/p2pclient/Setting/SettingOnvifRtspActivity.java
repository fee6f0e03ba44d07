/*
 * Loads one camera's ONVIF server configuration over the P2P bridge, shows it, lets the user edit
 * it and sends the edited configuration back. onCreate resolves the camera from the "cameraid"
 * extra, shows a spinner guarded by a timeout, registers mServiceStub with BridgeService and
 * requests the configuration on a worker thread. Each reply reaches onMessageRecieve and is
 * reposted to P2PMsgHandler, which parses type 1532 into mIPCNetOnvifServerCfg_st and refreshes
 * the views. Toggles and the save button write into that one shared config object, save serializes
 * it with toJSONString and sends it, and onDestroy unregisters the stub.
 */
package com.vallavo.p2pclient.Setting;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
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
import android.widget.TextView;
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

public class SettingOnvifRtspActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "SettingOnvifRtspActivity";

    /**
     * Delay in milliseconds before runnable closes the spinner if successFlag is still false, e.g.
     * 9000 gives nine seconds.
     */
    private static final int INITTIMEOUT = 9000;
    /**
     * Set to true by the END and OVER cases of mHandler; once it is true, runnable leaves the
     * spinner alone.
     */
    private boolean successFlag = false;

    private Timer mTimerTimeOut;

    private ProgressDialog progressDialog;
    private ProgressDialog scanDialog;

    private ImageButton btnCancel;
    private Button btnOk;

    private TextView rtsp0_tv;
    private TextView rtsp1_tv;
    private EditText usr_et;
    private EditText pwd_et;
    private EditText rtsp_port_et;
    private ComboBox rtmp_video_in_index_cb;

    private Button onvif_enable_cb;
    private Button onvif_need_auth_cb;
    Button save_configuration;
    private Button onvif_discoverable_cb;

    /**
     * Read by the OVER case: 1 shows a success toast and finishes the activity, 0 shows a failure
     * toast, and any other value does nothing.
     */
    private int result;
    /**
     * END and WIFIPARAMS both equal 1, and only END is a case in mHandler, so a message with what
     * == 1 takes the END branch.
     */
    private final int END = 1;
    private final int WIFIPARAMS = 1;
    private final int SCANPARAMS = 2;
    private final int OVER = 3;
    private final int TIMEOUT = 4;
    private String strDID;
    private int CAMERAPARAM = -1;
    private boolean isTimerOver = false;
    private PopupWindow popupWindow;
    private CameraParamsBean mCameraParamsBean;
    /**
     * Replaced in setListener by an array with one entry per camera channel.
     */
    private String[] videoInIndexArray = new String[1];
    private String[] videoStreamArray = new String[2];
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * The single config object shared by the reply handler, updateUiFromCfg, updateUiToCfg and the
     * click handlers. It is an inner-class instance, so it is built through
     * mJSONStructProtocal.new.
     */
    private JSONStructProtocal.IPCNetOnvifServerCfg_st mIPCNetOnvifServerCfg_st = mJSONStructProtocal.new IPCNetOnvifServerCfg_st();
    /**
     * Read from the static BridgeService.mSelf when the activity object is constructed.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    /**
     * Does no work in the caller. It copies the reply type into Message.what and the JSON text
     * into the bundle under "json", so parsing and view updates run in P2PMsgHandler.
     */
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String did, int type, String json) {
            Log.d(TAG,"msg:"+type);
            Bundle bundle = new Bundle();
            Message myMessage = P2PMsgHandler.obtainMessage();
            myMessage.what = type;
            bundle.putString("json", json);
            myMessage.setData(bundle);
            P2PMsgHandler.sendMessage(myMessage);
        }
    };
    /**
     * Index of the channel whose values the form shows; used as the save target and updated after
     * each channel switch.
     */
    private int mPrevVi = 0;

    private View pwd_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: the feature checks and setListener both read mCameraParamsBean.
        getDataFromOther();
        // Android requires window features to be requested before setContentView adds content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_onvif_rtsp);
        LuUtil.translucentStatusBar(this, true);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.eth_getparams));
        progressDialog.show();
        // If no reply arrives within INITTIMEOUT, runnable closes the spinner.
        mHandler.postDelayed(runnable, INITTIMEOUT);
        findView();
        setListener();
        // Registered before the request is sent; onDestroy undoes it with unbindSetNull.
        mBridgeService.setServiceStub(mServiceStub);
        // The request is issued on a new thread, so the call does not block onCreate.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cmds.IPCNetGetOnvifServerInfo(mServiceStub, strDID);
            }
        }).start();

        // Either feature name counts as support. An unsupported camera only gets a toast here, and
        // the request above is still sent.
        if (!mCameraParamsBean.isSupportThisFunc("OnvifServer") && !mCameraParamsBean.isSupportThisFunc("ONVIF")) {
            showToast(R.string.str_not_support_func);
        }
    }

    @Override
    protected void onPause() {
        // Sets the exit slide animation whenever the activity is paused.
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }


    private void getDataFromOther() {
        Intent intent = getIntent();
        this.strDID = intent.getStringExtra("cameraid");
        mCameraParamsBean = BridgeService.mSelf.getCamera(strDID);
    }

    private void findView() {
        btnOk = (Button) findViewById(R.id.save_btn);
        btnCancel = (ImageButton) findViewById(R.id.back_btn);
        rtsp0_tv = (TextView) findViewById(R.id.rtsp0_tv);
        // The underline marks the RTSP addresses as tappable; onClick copies them to the
        // clipboard.
        rtsp0_tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        rtsp1_tv = (TextView) findViewById(R.id.rtsp1_tv);
        rtsp1_tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        usr_et = (EditText) findViewById(R.id.usr_et);
        pwd_et = (EditText) findViewById(R.id.pwd_et);
        rtsp_port_et = (EditText) findViewById(R.id.rtsp_port_et);
        rtmp_video_in_index_cb = (ComboBox) findViewById(R.id.rtmp_video_in_index_cb);
        onvif_enable_cb = (Button) findViewById(R.id.onvif_enable_cb);
        onvif_need_auth_cb = (Button) findViewById(R.id.onvif_need_auth_cb);
        save_configuration = (Button) findViewById(R.id.save_configuration);
        onvif_discoverable_cb = (Button) findViewById(R.id.onvif_discoverable_cb);
        pwd_layout = findViewById(R.id.pwd_layout);
    }

    private void setListener() {
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        save_configuration.setOnClickListener(this);
        onvif_enable_cb.setOnClickListener(this);
        rtsp0_tv.setOnClickListener(this);
        rtsp1_tv.setOnClickListener(this);
        onvif_need_auth_cb.setOnClickListener(this);
        onvif_discoverable_cb.setOnClickListener(this);

        // Swallows the back key while the spinner is showing, so it closes only on a reply or on
        // the timeout.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });


        // One label per channel, numbered from 0: a camera with 3 channels gets labels ending in
        // 0, 1 and 2.
        videoInIndexArray = new String[mCameraParamsBean.getChannelNum()];
        for (int i = 0; i < videoInIndexArray.length; i++) {
            videoInIndexArray[i] = getString(R.string.str_video_chanel) + (i);
        }

        rtmp_video_in_index_cb.setData(videoInIndexArray);
        rtmp_video_in_index_cb.setCurPos(0);
        // Choosing the channel already shown does nothing. Otherwise the form is first written
        // back under the previous index, then the views are reloaded for the new position.
        // Reversing these steps would lose the edits.
        rtmp_video_in_index_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (mPrevVi != position) {
                    updateUiToCfg(mPrevVi);
                    updateUiFromCfg();
                    mPrevVi = position;
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        return super.onTouchEvent(event);
    }

    private Handler P2PMsgHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int type = msg.what;
            String json = b.getString("json");
            JSONObject jsonObject = null;
            // A malformed JSON string leaves jsonObject null, and the message is then dropped
            // without touching the UI.
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject == null) {
                return;
            }
            switch (type) {
                // ONVIF server configuration reply
                case 1532:
                    // A reply that fails to parse leaves the views unchanged, but the spinner
                    // below is still closed.
                    if (mIPCNetOnvifServerCfg_st.parseJSON(jsonObject)) {
                        updateUiFromCfg();
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
            }
        }
    };

    /**
     * Usr, Pwd and RtspPort belong to the whole server config, not to the channel at index.
     * An empty or non-numeric port field leaves RtspPort unchanged.
     */
    private void updateUiToCfg(int index) {
        // An index outside Chnl throws ArrayIndexOutOfBoundsException, so index must be a valid
        // channel position.
        JSONStructProtocal.IPCNetOnvifServerChnlCfg_st
                channel = mIPCNetOnvifServerCfg_st.Chnl[index];
        mIPCNetOnvifServerCfg_st.Usr = usr_et.getText().toString();
        mIPCNetOnvifServerCfg_st.Pwd = pwd_et.getText().toString();
        try {
            mIPCNetOnvifServerCfg_st.RtspPort = Integer.parseInt(rtsp_port_et.getText().toString());
        } catch (NumberFormatException e) {
            // Keep the previous port when the field is empty or not a number.
            Log.w(TAG, "invalid rtsp port: " + rtsp_port_et.getText().toString());
        }
    }

    /**
     * Shows the channel at the combo box's current position along with the server-wide fields.
     * Chnl[index] must be non-null, since Rtsp and Enable are read from it directly.
     */
    private void updateUiFromCfg() {
        int index = rtmp_video_in_index_cb.getCurPos();
        JSONStructProtocal.IPCNetOnvifServerChnlCfg_st
                channel = mIPCNetOnvifServerCfg_st.Chnl[index];
        rtsp0_tv.setText(channel.Rtsp[0]);
        rtsp1_tv.setText(channel.Rtsp[1]);
        usr_et.setText(mIPCNetOnvifServerCfg_st.Usr);
        pwd_et.setText(mIPCNetOnvifServerCfg_st.Pwd);
        // The int port is turned into text by concatenation, e.g. 554 becomes "554".
        rtsp_port_et.setText(mIPCNetOnvifServerCfg_st.RtspPort + "");
        if (channel.Enable) {
            onvif_enable_cb.setBackgroundResource(R.drawable.btn_enable);
        } else {
            onvif_enable_cb.setBackgroundResource(R.drawable.btn_disable);
        }
        // The password row is shown only while authentication is on.
        if (mIPCNetOnvifServerCfg_st.NeedAuth) {
            onvif_need_auth_cb.setBackgroundResource(R.drawable.btn_enable);
            pwd_layout.setVisibility(View.VISIBLE);
        } else {
            onvif_need_auth_cb.setBackgroundResource(R.drawable.btn_disable);
            pwd_layout.setVisibility(View.GONE);
        }
        if (mIPCNetOnvifServerCfg_st.Discoverable) {
            onvif_discoverable_cb.setBackgroundResource(R.drawable.btn_enable);
        } else {
            onvif_discoverable_cb.setBackgroundResource(R.drawable.btn_disable);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn: //退出
                finish();
                break;
            case R.id.save_configuration://保存
                //1.不支持功能
                if (!mCameraParamsBean.isSupportThisFunc("OnvifServer") && !mCameraParamsBean.isSupportThisFunc("ONVIF")) {
                    showToast(R.string.str_not_support_func);
                    return;
                }
                //2.显示进度条
                progressDialog.setMessage(getString(R.string.eth_setparams));
                progressDialog.show();
                // Removing the pending timeout before posting it again restarts the full window,
                // so a timeout left from loading cannot close the save spinner early.
                mHandler.removeCallbacks(runnable);
                mHandler.postDelayed(runnable, INITTIMEOUT);
                //3.更新数据
                updateUiToCfg(mPrevVi);
                //4.生成json
                String json = mIPCNetOnvifServerCfg_st.toJSONString();
                // When toJSONString returns null nothing is sent, and the spinner stays until the
                // timeout closes it.
                if (json != null) {
                    Cmds.IPCNetSetOnvifServerCfg(mServiceStub, strDID, json);
                }
                break;
            case R.id.onvif_enable_cb:
                // Flips Enable on the current channel only in the local config; the camera changes
                // only when the user saves.
                int index = rtmp_video_in_index_cb.getCurPos();
                JSONStructProtocal.IPCNetOnvifServerChnlCfg_st channel = mIPCNetOnvifServerCfg_st.Chnl[index];
                if (channel != null) {
                    channel.Enable = !channel.Enable;
                    if (channel.Enable) {
                        v.setBackgroundResource(R.drawable.btn_enable);
                    } else {
                        v.setBackgroundResource(R.drawable.btn_disable);
                    }
                }
                break;
            case R.id.rtsp0_tv:
                // Copies the first RTSP address of the current channel to the clipboard, but only
                // when the channel list and entry exist.
                int i = rtmp_video_in_index_cb.getCurPos();
                if (mIPCNetOnvifServerCfg_st.Chnl != null && mIPCNetOnvifServerCfg_st.Chnl[i] != null) {
                    ClipboardManager clipboard = (ClipboardManager) this.getSystemService(this.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Label", mIPCNetOnvifServerCfg_st.Chnl[i].Rtsp[0]);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(this, R.string.str_saved, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rtsp1_tv:
                i = rtmp_video_in_index_cb.getCurPos();
                if (mIPCNetOnvifServerCfg_st.Chnl != null && mIPCNetOnvifServerCfg_st.Chnl[i] != null) {
                    ClipboardManager clipboard = (ClipboardManager) this.getSystemService(this.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Label", mIPCNetOnvifServerCfg_st.Chnl[i].Rtsp[1]);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(this, R.string.str_saved, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.onvif_need_auth_cb:
                // NeedAuth applies to the whole server, not to one channel; the password row
                // follows its state.
                mIPCNetOnvifServerCfg_st.NeedAuth = !mIPCNetOnvifServerCfg_st.NeedAuth;
                if (mIPCNetOnvifServerCfg_st.NeedAuth) {
                    onvif_need_auth_cb.setBackgroundResource(R.drawable.btn_enable);
                    pwd_layout.setVisibility(View.VISIBLE);
                } else {
                    onvif_need_auth_cb.setBackgroundResource(R.drawable.btn_disable);
                    pwd_layout.setVisibility(View.GONE);
                }
                break;
            case R.id.onvif_discoverable_cb:
                index = rtmp_video_in_index_cb.getCurPos();
                // Discoverable is server-wide, like NeedAuth, and is sent only on save.
                mIPCNetOnvifServerCfg_st.Discoverable = !mIPCNetOnvifServerCfg_st.Discoverable;
                if (mIPCNetOnvifServerCfg_st.Discoverable) {
                    v.setBackgroundResource(R.drawable.btn_enable);
                } else {
                    v.setBackgroundResource(R.drawable.btn_disable);
                }
            default:
                break;
        }
    }


    /**
     * Runs runnable after the timeout and handles the END, SCANPARAMS, OVER and TIMEOUT codes.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case END:
                    successFlag = true;
                    if (progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    break;
                case SCANPARAMS:
                    // The scan timer is cancelled only while the scan dialog is showing and
                    // isTimerOver is still false.
                    if (scanDialog.isShowing()) {
                        scanDialog.cancel();
                        if (!isTimerOver) {
                            mTimerTimeOut.cancel();
                        }
                    }
                    break;
                case OVER:
                    successFlag = true;
                    if (result == 1) {
                        Log.d("tag", "over");
                        showToast(R.string.wifi_set_success);
                        finish();
                    } else if (result == 0) {
                        showToast(R.string.wifi_set_failed);
                    }
                    break;
                // Closes whichever dialogs are still open.
                case TIMEOUT:
                    if (scanDialog.isShowing()) {
                        scanDialog.cancel();
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Posted through mHandler with INITTIMEOUT. It closes the spinner only if no success was
     * recorded.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            if (!successFlag && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the stub so the bridge stops delivering replies to this activity.
        mBridgeService.unbindSetNull(mServiceStub);
    }

    @Override
    public void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showToast(int resourcesId) {
        Toast.makeText(this, getResources().getString(resourcesId), Toast.LENGTH_LONG).show();
    }
}
