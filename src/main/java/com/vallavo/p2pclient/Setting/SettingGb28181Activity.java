/*
 * Shows and edits a camera's GB28181 (SIP registration) settings, found by the device id passed in
 * the intent. onCreate registers mServiceStub with the bridge service, shows a spinner and asks
 * the device for its config. Device replies reach the stub, are copied into a Message and handled
 * by P2PMsgHandler. That handler fills the form from reply 1115 and reports the save result from
 * reply 1117. jsIPCNetGb28181Cfg is the shared state: device replies fill it, the form and the
 * channel dialog edit it, and it is serialized whole on every save. The spinner closes either when
 * the config arrives or when the 3000 ms timeout runnable fires.
 */
package com.vallavo.p2pclient.Setting;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import java.util.ArrayList;

import object.p2pipcam.adapter.VideoChannelListAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.ComboBox;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingGb28181Activity extends Activity implements
        View.OnClickListener {
    /**
     * Each EditText mirrors one field of jsIPCNetGb28181Cfg: reply 1115 writes into them and
     * setGb28181Setting reads them back.
     */
    private EditText sip_server_id_et, sip_server_domain_et, sip_server_addr_et, sip_port_et, sip_user_et,
            sip_auth_et, sip_pwd_et, sip_pwd_confirm_et, sip_expire_et, sip_heart_beat_period_et, sip_dev_id_et, sip_video_id_et, sip_alarm_id_et;

    private Button gbOk, cancel_btn, select_vi_btn;
    private ImageButton ftpCancel;
    private CheckBox enable_gb_cb;
    private TextView tvCameraName;
    private View gb_lay;
    private String TAG = "SettingFtpActivity";
    /**
     * FAIL and SUCCESS are the message codes mHandler switches on.
     */
    private final int FAIL = 0;
    private final int SUCCESS = 1;
    /**
     * Delay in milliseconds before runnable may dismiss the loading spinner.
     */
    private final int TIMEOUT = 3000;
    /**
     * The runnable dismisses the spinner only while this is false.
     */
    private boolean successFlag;
    private ProgressDialog progressDialog;
    private ComboBox sip_proto_cb;
    private String strDID;
    private String cameraName;
    private CameraParamsBean mCameraParamsBean;
    /**
     * A combo position is used directly as the config's Protocol value, so index 0 is UDP and
     * index 1 is TCP.
     */
    private String[] mProtoList;
    private VideoChannelListAdapter mVideoChannelListAdapter;
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    private JSONStructProtocal.IPCNetGb28181Cfg_st jsIPCNetGb28181Cfg = mJSONStructProtocal.new IPCNetGb28181Cfg_st();
    private ListView mVideoChannelListView;
    /**
     * The static instance is read once, when the activity object is constructed, not when onCreate
     * runs.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    /**
     * The stub touches no views. It copies the device id and the JSON text into a Bundle and posts
     * it to P2PMsgHandler, whose thread performs all parsing and view updates.
     */
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String did, int msgid, String msg) {
            Log.d(TAG, "msg:" + msgid);
            Bundle bd = new Bundle();
            Message msg0 = P2PMsgHandler.obtainMessage();
            msg0.what = msgid;
            bd.putString("json", msg);
            bd.putString("uuid", did);
            msg0.setData(bd);
            P2PMsgHandler.sendMessage(msg0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate because it only reads the intent and the service. strDID and
        // mCameraParamsBean must be set before the config request and the feature check below use
        // them.
        getDataFromOther();
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // A translucent status bar lets content draw beneath it. The view added next has the
        // status bar's height and the top-bar color, so it fills that strip.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        ViewGroup decorView = (ViewGroup) window.getDecorView();
        View statusView = new View(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getStatusBarHeight(this));
        statusView.setLayoutParams(layoutParams);
        statusView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        decorView.addView(statusView);
        setContentView(R.layout.setting_gb28181);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.wifi_getparams));
        // The spinner stays up until reply 1115 cancels it or the runnable dismisses it 3000 ms
        // later.
        progressDialog.show();
        mHandler.postDelayed(runnable, TIMEOUT);
        findView();
        setListener();
        // The stub is registered before the request is sent, so the reply has a receiver.
        mBridgeService.setServiceStub(mServiceStub);
        mProtoList = new String[2];
        mProtoList[0] = "UDP";
        mProtoList[1] = "TCP";
        sip_proto_cb.setData(mProtoList);
        // UDP stays selected until the device's reply sets the stored protocol.
        sip_proto_cb.setCurPos(0);
        Cmds.getDevGb28181Cfg(mServiceStub, strDID);
        // This only warns. The form stays editable, and onClick blocks saving for the same check.
        if (!mCameraParamsBean
                .isSupportThisFunc("GB28181")) {
            showToast(R.string.str_not_support_func);
        }
        tvCameraName.setText(cameraName + "  "
                + getResources().getString(R.string.str_gb_setting));
    }

    private static int getStatusBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        // Looks up the platform status bar height dimension by name. getDimensionPixelOffset
        // converts it to whole pixels, dropping any fraction.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
        return resources.getDimensionPixelOffset(resourceId);
    }

    private void setListener() {
        gbOk.setOnClickListener(this);
        ftpCancel.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);
        // The back key is consumed while the spinner shows, so the user cannot dismiss it. Other
        // keys return false and pass through.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    return true;
                return false;
            }
        });
        enable_gb_cb.setOnClickListener(this);
        select_vi_btn.setOnClickListener(this);
    }

    private void findView() {
        gbOk = (Button) findViewById(R.id.ftp_ok);
        ftpCancel = (ImageButton) findViewById(R.id.ftp_cancel);
        cancel_btn = (Button) findViewById(R.id.cancel_btn);
        enable_gb_cb = (CheckBox) findViewById(R.id.enable_gb_cb);
        gb_lay = (View) findViewById(R.id.gb_lay);
        sip_server_id_et = (EditText) findViewById(R.id.sip_server_id_et);
        sip_server_domain_et = (EditText) findViewById(R.id.sip_server_domain_et);
        sip_server_addr_et = (EditText) findViewById(R.id.sip_server_addr_et);
        sip_port_et = (EditText) findViewById(R.id.sip_port_et);
        sip_user_et = (EditText) findViewById(R.id.sip_user_et);
        sip_auth_et = (EditText) findViewById(R.id.sip_auth_et);
        sip_pwd_et = (EditText) findViewById(R.id.sip_pwd_et);
        sip_pwd_confirm_et = (EditText) findViewById(R.id.sip_pwd_confirm_et);
        sip_expire_et = (EditText) findViewById(R.id.sip_expire_et);
        sip_heart_beat_period_et = (EditText) findViewById(R.id.sip_heart_beat_period_et);
        sip_dev_id_et = (EditText) findViewById(R.id.sip_dev_id_et);
        sip_video_id_et = (EditText) findViewById(R.id.sip_video_id_et);
        sip_alarm_id_et = (EditText) findViewById(R.id.sip_alarm_id_et);
        sip_proto_cb = (ComboBox) findViewById(R.id.sip_proto_cb);

        select_vi_btn = (Button) findViewById(R.id.select_vi_btn);
        tvCameraName = (TextView) findViewById(R.id.tv_camera_setting);
    }

    @Override
    public void onClick(View v) {
        // Handles every view registered in setListener: save, both cancel buttons, the enable
        // checkbox and the channel picker.
        switch (v.getId()) {
            case R.id.ftp_ok:
                if (!mCameraParamsBean
                        .isSupportThisFunc("GB28181")) {
                    MessageDialog.showCustomMessageOKNoTitle(this, getResources().getText(R.string.str_not_support_func).toString());
                    return;
                }
                setGb28181Setting();
                break;

            case R.id.cancel_btn:
            case R.id.ftp_cancel:
                finish();
                break;
            case R.id.enable_gb_cb:
                // Toggling the checkbox immediately sends the whole config object. Text field
                // edits not yet saved are not copied in, so the values sent are those from the
                // last reply or the last save.
                jsIPCNetGb28181Cfg.Enable = enable_gb_cb.isChecked();
                Cmds.setDevGb28181Cfg(mServiceStub, strDID, jsIPCNetGb28181Cfg.toJSONString());
                break;
            case R.id.select_vi_btn:
                // The picker dialog and its adapter are rebuilt on each click, so the selection
                // always starts from the current BindChnl.
                final Dialog lDialog = new Dialog(this,
                        android.R.style.Theme_Translucent_NoTitleBar);
                lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Window window = lDialog.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                ViewGroup decorView = (ViewGroup) window.getDecorView();
                View statusView = new View(this);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getStatusBarHeight(this));
                statusView.setLayoutParams(layoutParams);
                statusView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
                decorView.addView(statusView);
                lDialog.setContentView(R.layout.r_onvif_dev_list_popwindow);
                Button lBTOk = (Button) lDialog.findViewById(R.id.ok);
                TextView lTVMessage = (TextView) lDialog.findViewById(R.id.dialog_message);
                lTVMessage.setText(R.string.str_vi_select);
                lBTOk.setText(R.string.str_ok);
                lBTOk.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // At least one channel must be selected. Otherwise the notice appears, the
                        // dialog stays open and BindChnl is left as it was.
                        if (!mVideoChannelListAdapter.IsAnySelect()) {
                            MessageDialog.showCustomMessageOKNoTitle(SettingGb28181Activity.this, getResources().getText(R.string.str_select_one_notice).toString());
                            return;
                        } else {
                            // Unselected channels are stored as -1
                            jsIPCNetGb28181Cfg.BindChnl = new int[mVideoChannelListAdapter.getCount()];
                            // Slot i corresponds to list row i. For example, rows with Vi 0, 1 and
                            // 2 where 0 and 2 are ticked give [0, -1, 2]. This only updates
                            // memory; the device gets it on the next save or checkbox toggle.
                            for (int i = 0; i < jsIPCNetGb28181Cfg.BindChnl.length; i++) {
                                VideoChannelListAdapter.IPCNetVideoSourceChannel_st vsc = mVideoChannelListAdapter.getVideoSourceChannel(i);
                                if (vsc.Selected) {
                                    jsIPCNetGb28181Cfg.BindChnl[i] = vsc.Index;
                                } else {
                                    jsIPCNetGb28181Cfg.BindChnl[i] = -1;
                                }
                            }
                            lDialog.dismiss();
                        }
                    }
                });
                Button lBTCancel = (Button) lDialog.findViewById(R.id.cancel);
                lBTCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        lDialog.dismiss();
                    }
                });
                mVideoChannelListView = (ListView) lDialog
                        .findViewById(R.id.item_lv);
                // Each video input from the system info becomes one row. A row starts ticked if
                // its Vi appears anywhere in BindChnl, so [0, -1, 2] pre-ticks the inputs with Vi
                // 0 and 2.
                if (mCameraParamsBean.mIPCNetSysInfo != null && mCameraParamsBean.mIPCNetSysInfo.video_input != null) {
                    ArrayList<VideoChannelListAdapter.IPCNetVideoSourceChannel_st> channelList = new ArrayList<>();
                    for (int i = 0; i < mCameraParamsBean.mIPCNetSysInfo.video_input.length; i++) {
                        VideoChannelListAdapter.IPCNetVideoSourceChannel_st record = new VideoChannelListAdapter.IPCNetVideoSourceChannel_st();
                        record.Index = mCameraParamsBean.mIPCNetSysInfo.video_input[i].Vi;
                        record.VideoSourceName = mCameraParamsBean.mIPCNetSysInfo.video_input[i].chann_name;
                        for (int j = 0; j < jsIPCNetGb28181Cfg.BindChnl.length; j++) {
                            if (jsIPCNetGb28181Cfg.BindChnl[j] == record.Index)
                                record.Selected = true;
                        }
                        channelList.add(record);
                    }
                    mVideoChannelListAdapter = new VideoChannelListAdapter(lDialog.getContext(), channelList);
                } else {
                    // Without system info the list is shown empty.
                    ArrayList<VideoChannelListAdapter.IPCNetVideoSourceChannel_st> channelList = new ArrayList<>();
                    mVideoChannelListAdapter = new VideoChannelListAdapter(lDialog.getContext(), channelList);
                }
                mVideoChannelListView.setAdapter(mVideoChannelListAdapter);
                mVideoChannelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        {
                            Log.d(TAG, "pos:" + position);
                            VideoChannelListAdapter.IPCNetVideoSourceChannel_st vsc = mVideoChannelListAdapter.getVideoSourceChannel(position);
                            Log.d(TAG, "vsc:" + vsc);
                            // Toggles only the in-memory flag; notifyDataSetChanged redraws the
                            // rows. BindChnl is rebuilt from these flags when OK is pressed.
                            vsc.Selected = !vsc.Selected;
                            mVideoChannelListAdapter.notifyDataSetChanged();
                        }
                    }
                });
                lDialog.show();
                break;
            default:
                break;
        }
    }

    private void setGb28181Setting() {
        // The password must equal its confirmation character for character. A mismatch returns
        // before any config field is changed.
        if (!sip_pwd_et.getText().toString().contentEquals(sip_pwd_confirm_et.getText().toString())) {
            Toast.makeText(this, R.string.two_pwd_is_no_the_same, Toast.LENGTH_LONG).show();
            return;
        }
        jsIPCNetGb28181Cfg.SipID = sip_server_id_et.getText().toString();
        jsIPCNetGb28181Cfg.SipDomain = sip_server_domain_et.getText().toString();
        jsIPCNetGb28181Cfg.SipSerAddr = sip_server_addr_et.getText().toString();
        // An empty port falls back to 5060, the standard SIP port.
        if (sip_port_et.getText().toString().length() <= 0) {
            jsIPCNetGb28181Cfg.SipSerPort = 5060;
        } else {
            jsIPCNetGb28181Cfg.SipSerPort = Integer.parseInt(sip_port_et.getText().toString());
        }
        jsIPCNetGb28181Cfg.UserName = sip_user_et.getText().toString();
        jsIPCNetGb28181Cfg.UserPwd = sip_pwd_et.getText().toString();
        // An empty expire or heartbeat field leaves the previous value in the config object
        // instead of resetting it.
        if (sip_expire_et.getText().toString().length() > 0)
            jsIPCNetGb28181Cfg.Expire = Integer.parseInt(sip_expire_et.getText().toString());
        if (sip_heart_beat_period_et.getText().toString().length() > 0)
            jsIPCNetGb28181Cfg.HeartBeat = Integer.parseInt(sip_heart_beat_period_et.getText().toString());
        jsIPCNetGb28181Cfg.DevID = sip_dev_id_et.getText().toString();
        jsIPCNetGb28181Cfg.videoid = sip_video_id_et.getText().toString();
        jsIPCNetGb28181Cfg.alarmid = sip_alarm_id_et.getText().toString();
        // The combo position becomes the protocol code, 0 for UDP and 1 for TCP.
        jsIPCNetGb28181Cfg.Protocol = sip_proto_cb.getCurPos();
        // The device answers this request with reply 1117, which P2PMsgHandler turns into a toast.
        Cmds.setDevGb28181Cfg(mServiceStub, strDID, jsIPCNetGb28181Cfg.toJSONString());
    }

    private void getDataFromOther() {
        Intent mIntent = getIntent();
        strDID = mIntent.getStringExtra("cameraid");
        cameraName = mIntent.getStringExtra("camera_name");
        // The camera bean found by device id supplies the feature check and the video input list
        // for the channel picker.
        mCameraParamsBean = BridgeService.mSelf.getCamera(strDID);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable stops it from touching the dialog after the activity is
        // gone. Dismissing the spinner avoids leaking its window.
        mHandler.removeCallbacks(runnable);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
        // Detaches this screen's stub and tag from the bridge service so later device messages no
        // longer reach it.
        mBridgeService.unbindSetNull(mServiceStub);
        mBridgeService.unbindSetNull(TAG);
    }

    /**
     * Switches on the SUCCESS and FAIL codes. On SUCCESS it shows the success toast and closes the
     * screen.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    showToast(R.string.str_setting_success);
                    finish();
                    break;

                case FAIL:
                    showToast(R.string.str_setting_success);
                default:
                    break;
            }
        }
    };

    /**
     * Posted once from onCreate. If the spinner is still up after 3000 ms, this dismisses it so
     * the form becomes usable even if the device never replies.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!successFlag) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Created on the thread that constructs the activity, so it updates views there. The keys
     * "json" and "uuid" match the ones the stub puts in the Bundle.
     */
    private Handler P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            int msgid = msg.what;
            String json = bd.getString("json");
            String uuid = bd.getString("uuid");
            JSONObject jsContent = null;
            try {
                // Text that is not valid JSON leaves jsContent null, and the message is dropped at
                // the null check below.
                jsContent = new JSONObject(json);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            if (jsContent == null)
                return;
            switch (msgid) {
                // GB28181 config received from the device
                case 1115:
                    // The spinner may already have been dismissed by the timeout, so it is
                    // cancelled only if it is still showing.
                    if (progressDialog.isShowing())
                        progressDialog.cancel();
                    jsIPCNetGb28181Cfg.parseJSON(jsContent);
                    sip_proto_cb.setCurPos(jsIPCNetGb28181Cfg.Protocol);
                    sip_server_id_et.setText(jsIPCNetGb28181Cfg.SipID);
                    sip_server_domain_et.setText(jsIPCNetGb28181Cfg.SipDomain);
                    sip_server_addr_et.setText(jsIPCNetGb28181Cfg.SipSerAddr);
                    // Numeric fields become text through string concatenation, e.g. a port of 5060
                    // shows as "5060".
                    sip_port_et.setText("" + jsIPCNetGb28181Cfg.SipSerPort);
                    sip_user_et.setText(jsIPCNetGb28181Cfg.UserName);
                    sip_pwd_et.setText(jsIPCNetGb28181Cfg.UserPwd);
                    // The confirmation box gets the same password, so pressing OK without edits
                    // passes the match check in setGb28181Setting.
                    sip_pwd_confirm_et.setText(jsIPCNetGb28181Cfg.UserPwd);
                    sip_expire_et.setText("" + jsIPCNetGb28181Cfg.Expire);
                    sip_heart_beat_period_et.setText("" + jsIPCNetGb28181Cfg.HeartBeat);
                    enable_gb_cb.setChecked(jsIPCNetGb28181Cfg.Enable);
                    sip_dev_id_et.setText(jsIPCNetGb28181Cfg.DevID);
                    sip_video_id_et.setText(jsIPCNetGb28181Cfg.videoid);
                    sip_alarm_id_et.setText(jsIPCNetGb28181Cfg.alarmid);
                    break;
                // Result of setting the GB28181 config
                case 1117:
                    try {
                        // A ret of 0 means success and any other value means failure. A missing
                        // ret throws JSONException, which is logged, and no toast is shown.
                        if (jsContent.getInt("ret") == 0)
                            showToast(R.string.str_setting_success);
                        else
                            showToast(R.string.str_setting_failed);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows raw text as a short toast.
     */
    public void showToast(String strHint) {
        Toast.makeText(this, strHint, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves a string resource and shows it as a long toast.
     */
    public void showToast(int resId) {
        Toast.makeText(this, getResources().getString(resId),
                Toast.LENGTH_LONG).show();
    }
}
