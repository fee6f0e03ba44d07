/*
 * Shows and edits one camera's network strategy. On create it shows a spinner, starts a 9-second
 * fallback that hides it, registers mServiceStub with the bridge service and asks the device for
 * the current strategy. Each device reply reaches mServiceStub, which wraps the raw JSON text in a
 * Message for P2PMsgHandler. That handler fills mIPCNetNetworkStrategy_st from a get reply and
 * redraws the screen with updateUI, or reports the outcome of a save. The combo box listeners and
 * onClick edit that same struct in place, and the save row serializes the whole struct and sends
 * it back through Cmds.
 */
package com.vallavo.p2pclient.Setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.ComboBox;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so every button and priority row shares the one onClick, which
 * dispatches on the view id.
 */
public class SettingNetworkStrategyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Delay in milliseconds for the fallback runnable, posted both when loading and when saving.
     * When it fires, the spinner is hidden unless successFlag was set first.
     */
    private static final int INITTIMEOUT = 9000;
    private String TAG = "SettingNetworkStrategy";

    private Button btnOk;
    private ImageButton btnCancel;

    private String strDID;
    private ProgressDialog progressDialog;
    private boolean changeWifiFlag = false;
    private String cameraName;
    private int result;
    private final int END = 1;
    /**
     * Set to true only by the OVER and END cases of mHandler. The fallback runnables read it to
     * decide whether they still need to act.
     */
    private boolean successFlag = false;
    /**
     * WIFIPARAMS has the same value as END, so a local message with what 1 is handled by the END
     * case of mHandler.
     */
    private final int WIFIPARAMS = 1;
    private final int SCANPARAMS = 2;
    private final int OVER = 3;
    private final int TIMEOUT = 4;
    private int CAMERAPARAM = -1;
    private ProgressDialog scanDialog;

    private ComboBox network_mode_cbb;
    private ComboBox current_network_tv;

    private Button force_change_to_ap_btn;
    private Button route_to_wired_network_btn;
    private Button route_to_wifi_ap_btn;
    private Button wifi_ap_when_no_network_btn;
    private Button force_wired_net_at_router_mode_btn;

    private PopupWindow popupWindow;

    /**
     * The inner struct is created through the outer protocol object. It is the working copy that
     * the UI edits and that save sends in full.
     */
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    private JSONStructProtocal.IPCNetNetworkStrategy_st mIPCNetNetworkStrategy_st =
            mJSONStructProtocal.new IPCNetNetworkStrategy_st();
    /**
     * Read from the static field when the activity object is constructed, before onCreate runs.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDataFromOther();

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_network_strategy);
        
        // status bar translucent
        LuUtil.translucentStatusBar(this,true);
        // The spinner goes up before the request is sent. The delayed runnable hides it after 9000
        // ms if no reply has dismissed it by then.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.eth_getparams));
        progressDialog.show();
        mHandler.postDelayed(runnable, INITTIMEOUT);
        // findView must run before setListener, because setListener dereferences the views that
        // findView assigns.
        findView();
        setListener();
        

        // The stub is registered before the request is sent, so the get reply is routed to this
        // activity's handler.
        mBridgeService.setServiceStub(mServiceStub);
        Cmds.IPCNetGetNetworkStrategy(mServiceStub, strDID);
    }

    /**
     * Looks up the framework dimension named "status_bar_height" by name, logs its id and value,
     * and returns it as a pixel offset. getDimensionPixelOffset truncates the value to an int.
     */
    private static int getStatusBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
        return resources.getDimensionPixelOffset(resourceId);
    }


    @Override
    protected void onPause() {
        // Sets the animation for the transition that is taking this activity off screen.
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }
    

    /**
     * Reads the "cameraid" and "camera_name" extras. A missing extra leaves the field null, and
     * strDID is passed to Cmds as it is.
     */
    private void getDataFromOther() {
        Intent intent = getIntent();
        strDID = intent.getStringExtra("cameraid");
        cameraName = intent.getStringExtra("camera_name");
    }

    private void setListener() {
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        force_change_to_ap_btn.setOnClickListener(this);
        route_to_wired_network_btn.setOnClickListener(this);
        route_to_wifi_ap_btn.setOnClickListener(this);
        wifi_ap_when_no_network_btn.setOnClickListener(this);
        force_wired_net_at_router_mode_btn.setOnClickListener(this);
        // While the spinner shows, Back is consumed (true), so the user cannot close it. Only a
        // device reply or the fallback runnable dismisses it. Other keys return false and get
        // default handling.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                }
                return false;
            }
        });

        // These layout rows act as the up and down arrows of the three-entry priority list, and
        // onClick handles them.
        findViewById(R.id.first_priority_down_lay).setOnClickListener(this);
        findViewById(R.id.second_priority_up_lay).setOnClickListener(this);
        findViewById(R.id.second_priority_down_lay).setOnClickListener(this);
        findViewById(R.id.third_priority_up_lay).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.save_configuration).setOnClickListener(this);


        // Combo positions 0, 1 and 2 must stay in this order. They map to the WorkMode codes
        // "Auto", "Manu" and "PwrSav" in the listener below and in updateUI.
        mNetworkWorkModeArray[0] = getString(R.string.str_auto);
        mNetworkWorkModeArray[1] = getString(R.string.str_manual);
        mNetworkWorkModeArray[2] = getString(R.string.str_power_save);
        network_mode_cbb.setData(mNetworkWorkModeArray);

        network_mode_cbb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
            @Override
            public void onItemClick(int itemPos) {
                // Only Manual enables the current-network picker and hides network_auto_lay. Auto
                // and Power Save disable the picker and show that group again.
                if (itemPos == 0) {// Auto
                    mIPCNetNetworkStrategy_st.WorkMode = "Auto";
                    current_network_tv.setEnable(false);
                    findViewById(R.id.network_auto_lay).setVisibility(View.VISIBLE);
                } else if (itemPos == 1) {// Manu
                    mIPCNetNetworkStrategy_st.WorkMode = "Manu";
                    current_network_tv.setEnable(true);
                    findViewById(R.id.network_auto_lay).setVisibility(View.GONE);
                } else if (itemPos == 2) {// Power Save
                    mIPCNetNetworkStrategy_st.WorkMode = "PwrSav";
                    current_network_tv.setEnable(false);
                    findViewById(R.id.network_auto_lay).setVisibility(View.VISIBLE);
                }
            }

        });


        // Positions 0, 1 and 2 map to the CurNetwork codes "Wired", "WiFi" and "Mobile" in the
        // listener below.
        mNetworkTypeArray[0] = getString(R.string.str_wired_network);
        mNetworkTypeArray[1] = getString(R.string.str_wifi_network);
        mNetworkTypeArray[2] = getString(R.string.str_mobile);
        current_network_tv.setData(mNetworkTypeArray);

        current_network_tv.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
            @Override
            public void onItemClick(int itemPos) {
                // Picking an item only rewrites CurNetwork. updateUI is not called, so row
                // visibility and button states stay as drawn from the last device reply. Later
                // route toggles in onClick follow the newly picked value.
                if (itemPos == 0) {// wired
                    mIPCNetNetworkStrategy_st.CurNetwork = "Wired";
                } else if (itemPos == 1) {// wifi
                    mIPCNetNetworkStrategy_st.CurNetwork = "WiFi";
                } else if (itemPos == 2) {// Mobile
                    mIPCNetNetworkStrategy_st.CurNetwork = "Mobile";
                }
            }

        });
    }

    /**
     * The casts must match the layout's view types. current_network_tv is cast to ComboBox here
     * and to TextView inside updateUI.
     */
    private void findView() {
        btnOk = (Button) findViewById(R.id.save_btn);
        btnCancel = (ImageButton) findViewById(R.id.back_btn);
        force_change_to_ap_btn = (Button) findViewById(R.id.force_change_to_ap_btn);
        route_to_wired_network_btn = (Button) findViewById(R.id.route_to_wired_network_btn);
        route_to_wifi_ap_btn = (Button) findViewById(R.id.route_to_wifi_ap_btn);
        wifi_ap_when_no_network_btn = (Button) findViewById(R.id.wifi_ap_when_no_network_btn);
        force_wired_net_at_router_mode_btn = (Button) findViewById(R.id.force_wired_net_at_router_mode_btn);

        TextView tv_camera_setting = (TextView) findViewById(R.id.tv_camera_setting);
        tv_camera_setting.setText(R.string.setting_network_strategy);

        network_mode_cbb = (ComboBox) findViewById(R.id.network_mode_cbb);
        current_network_tv = (ComboBox) findViewById(R.id.current_network_tv);
    }

    /**
     * This Handler has no Looper argument, so it uses the looper of the thread that builds the
     * activity. It handles the local codes and also runs the fallback runnables posted in onCreate
     * and on save.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // OVER marks success, then branches on result. A result of 1 toasts success and closes
            // the screen, 0 toasts failure and stays, and any other value shows nothing.
            case OVER:
                successFlag = true;
                if (result == 1) {
                    Log.d("tag", "over");
                    showToast(R.string.wifi_set_success);
                    finish();
                } else if (result == 0) {
                    showToast( R.string.wifi_set_failed);
                }
                break;
            case TIMEOUT:
                if (scanDialog.isShowing()) {
                    scanDialog.cancel();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;
            // END marks success so a pending fallback runnable does nothing, then cancels the
            // spinner if it is showing.
            case END:
                successFlag = true;
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                break;
            case SCANPARAMS:
                if (scanDialog.isShowing()) {
                    scanDialog.cancel();
                }
                break;
            }

        }
    };

    /**
     * A touch that reaches the activity closes popupWindow if it exists and is showing, then the
     * default handling runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        return super.onTouchEvent(event);
    }
	

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
        }
    };
    /**
     * Fallback for a missing reply: it hides the spinner without a toast. P2PMsgHandler dismisses
     * the dialog without setting successFlag, so this still runs after a reply but finds the
     * dialog already hidden.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (!successFlag) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

    };
    /**
     * Shows the failure toast unless successFlag has been set.
     */
    private Runnable settingRunnable = new Runnable() {

        @Override
        public void run() {
            if (!successFlag) {
                showToast(R.string.wifi_set_failed);
            }
        }

    };



    /**
     * Maps a network code to its label. A null code returns early. contentEquals is exact and
     * case-sensitive, so "wifi" or any other unknown code leaves the text unchanged.
     */
    private void SetNetworkTypeUI(TextView textView, String network_type) {
        if (null == network_type) {
            return;
        }

        if (network_type.contentEquals("Wired")) {
            textView.setText(R.string.str_wired_network);
        } else if (network_type.contentEquals("Mobile")) {
            textView.setText(R.string.str_mobile);
        } else if (network_type.contentEquals("WiFi")) {
            textView.setText(R.string.str_wifi_network);
        }
    }

    /**
     * Redraws every control from mIPCNetNetworkStrategy_st. It is called only after parseJSON
     * succeeds. A null WorkMode hides the whole mode row instead of picking a position.
     */
    public void updateUI() {
        //for WorkMode
        if (null == mIPCNetNetworkStrategy_st.WorkMode) {
            findViewById(R.id.network_mode_lay).setVisibility(View.GONE);
        } else if (mIPCNetNetworkStrategy_st.WorkMode.contentEquals("Auto")) {
            network_mode_cbb.setCurPos(0);
            current_network_tv.setEnable(false);
        } else if (mIPCNetNetworkStrategy_st.WorkMode.contentEquals("Manu")) {
            network_mode_cbb.setCurPos(1);
            findViewById(R.id.network_auto_lay).setVisibility(View.GONE);
            current_network_tv.setEnable(true);
        } else if (mIPCNetNetworkStrategy_st.WorkMode.contentEquals("PwrSav")) {
            network_mode_cbb.setCurPos(2);
            current_network_tv.setEnable(false);
        }

        //for WiFi/Wired network param
        if (mIPCNetNetworkStrategy_st.CurNetwork.contentEquals("WiFi")) {
            // With WiFi as the current network, the route-to-wired button reflects the WiFi
            // strategy's flag, not the mobile one.
            if (mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.RouteToWiredNetwork) {
                route_to_wired_network_btn.setBackgroundResource(R.drawable.btn_enable);
            } else {
                route_to_wired_network_btn.setBackgroundResource(R.drawable.btn_disable);
            }

            // The current-network label is overwritten to say AP or STA, depending on ForceToAP.
            if (mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.ForceToAP) {
                ((TextView) findViewById(R.id.current_network_tv)).setText(R.string.str_wifi_ap);
            } else {
                ((TextView) findViewById(R.id.current_network_tv)).setText(R.string.str_wifi_sta);
            }
            // In WiFi mode the route-to-wired row is shown and the route-to-AP row is hidden.
            findViewById(R.id.route_to_wired_lay).setVisibility(View.VISIBLE);
            findViewById(R.id.route_to_wifi_ap_lay).setVisibility(View.GONE);
        } else {
            // Any non-WiFi network hides the force-to-AP row. For a code other than "Wired" or
            // "Mobile", nothing else in this branch changes.
            findViewById(R.id.force_chg_to_ap_lay).setVisibility(View.GONE);

            if (mIPCNetNetworkStrategy_st.CurNetwork.contentEquals("Wired")) {
                ((TextView) findViewById(R.id.current_network_tv)).setText(R.string.str_wired_network);

                // A wired network cannot route to wired, so that row is hidden and only the
                // route-to-AP flag is drawn.
                findViewById(R.id.route_to_wired_lay).setVisibility(View.GONE);

                if (mIPCNetNetworkStrategy_st.WiredNetworkStrategy.RouteToAP) {
                    route_to_wifi_ap_btn.setBackgroundResource(R.drawable.btn_enable);
                } else {
                    route_to_wifi_ap_btn.setBackgroundResource(R.drawable.btn_disable);
                }

            } else if (mIPCNetNetworkStrategy_st.CurNetwork.contentEquals("Mobile")) {
                ((TextView) findViewById(R.id.current_network_tv)).setText(R.string.str_mobile);
                // Mobile uses both route buttons, each driven by the mobile strategy's own flags.
                findViewById(R.id.route_to_wired_lay).setVisibility(View.VISIBLE);

                if (mIPCNetNetworkStrategy_st.MobileNetworkStrategy.RouteToWiredNetwork) {
                    route_to_wired_network_btn.setBackgroundResource(R.drawable.btn_enable);
                } else {
                    route_to_wired_network_btn.setBackgroundResource(R.drawable.btn_disable);
                }

                if (mIPCNetNetworkStrategy_st.MobileNetworkStrategy.RouteToAP) {
                    route_to_wifi_ap_btn.setBackgroundResource(R.drawable.btn_enable);
                } else {
                    route_to_wifi_ap_btn.setBackgroundResource(R.drawable.btn_disable);
                }

            }

        }

        // The force-to-AP and force-router-mode buttons are drawn from their flags whatever
        // CurNetwork is.
        if (mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.ForceToAP) {
            force_change_to_ap_btn.setBackgroundResource(R.drawable.btn_enable);
        } else {
            force_change_to_ap_btn.setBackgroundResource(R.drawable.btn_disable);
        }

        if (mIPCNetNetworkStrategy_st.WiredNetworkStrategy.ForceRouterMode) {
            force_wired_net_at_router_mode_btn.setBackgroundResource(R.drawable.btn_enable);
        } else {
            force_wired_net_at_router_mode_btn.setBackgroundResource(R.drawable.btn_disable);
        }

        // for PrioSeq
        SetNetworkTypeUI((TextView) findViewById(R.id.first_priority_tv), mIPCNetNetworkStrategy_st.PrioSeq[0]);
        // PrioSeq is read at indices 0 to 2, so the parsed array must hold at least three entries.
        // A null entry leaves its label unchanged.
        SetNetworkTypeUI((TextView) findViewById(R.id.second_priority_tv), mIPCNetNetworkStrategy_st.PrioSeq[1]);
        SetNetworkTypeUI((TextView) findViewById(R.id.third_priority_tv), mIPCNetNetworkStrategy_st.PrioSeq[2]);

        //for wireless AP
        if (mIPCNetNetworkStrategy_st.NotNetworkAP) {
            // NotNetworkAP is drawn the same way for every work mode and network.
            wifi_ap_when_no_network_btn.setBackgroundResource(R.drawable.btn_enable);
        } else {
            wifi_ap_when_no_network_btn.setBackgroundResource(R.drawable.btn_disable);
        }
    }

    /**
     * Message ids that onMessageRecieve passes on as msg.what. The handler's switch ignores any
     * other id.
     */
    private final int IPCNET_GET_NETWORK_STRATEGY_RESP      = 1534;
    private final int IPCNET_SET_NETWORK_STRATEGY_RESP      = 1536;

    /**
     * Handles the device responses forwarded by mServiceStub.
     */
    private Handler P2PMsgHandler = new Handler() {
        // Reads the JSON text back under the "json" key set by mServiceStub. Text that fails to
        // parse is logged and the message is dropped, with the spinner left as it is.
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            int msgCode = msg.what;
            JSONObject  json = null;


            String jsonData = bundle.getString("json");
            try {
                json =  new JSONObject(jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(json == null) return;

            switch (msgCode) {
            case IPCNET_SET_NETWORK_STRATEGY_RESP:
                try {
                    // The spinner is dismissed before ret is read, so it goes away whatever the
                    // outcome.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // A ret of 602 selects the "saved, restart device" message. A ret of 0 is
                    // reported as saved and the screen closes. Any other ret value is reported as
                    // a failure and the screen stays open. A missing "ret" throws, is caught here,
                    // and leaves the screen open with the dialog already gone.
                    if (json.getInt("ret") == 602) {
                        showToast(R.string.eth_setparams_ok_and_restart_device);
                    } else if (json.getInt("ret") == 0) {
                        showToast(R.string.eth_setparams_ok);
                    } else {
                        showToast(R.string.eth_setparams_failed);
                        break;
                    }
                    // Reached only for ret 602 or 0. The failure branch breaks out before it.
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case IPCNET_GET_NETWORK_STRATEGY_RESP:
                // On a parse failure the screen is not redrawn, but the spinner is still dismissed
                // below. The controls keep their layout defaults.
                if (mIPCNetNetworkStrategy_st.parseJSON(json)) {
                    updateUI();
                } else {
                    Log.e(TAG, "IPCNET_GET_NETWORK_STRATEGY_RESP parse error!");
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;

            }
        }
    };
	
	
    /**
     * Forwards every incoming message, with its id and raw content, to P2PMsgHandler. The did
     * argument is not used, so messages are told apart only by msgID.
     */
    private ServiceStub mServiceStub = new ServiceStub() {

        @Override
        public void onMessageRecieve(String did, int msgID, String msgContent) {
            Log.d(TAG, "msg:" + msgID);

            // The "json" key must match the key that P2PMsgHandler reads.
            Bundle bundle   = new Bundle();
            Message msg     = P2PMsgHandler.obtainMessage();
            msg.what = msgID;
            bundle.putString("json", msgContent);
            msg.setData(bundle);
            P2PMsgHandler.sendMessage(msg);
        }



    };


    ///////////////////// ------ NetWorkSetting -----/////////////////////////
    private String[] mNetworkWorkModeArray = new String[3];
    /**
     * Three slots each, matching the three entries that setListener fills before handing the
     * arrays to the combo boxes.
     */
    private String[] mNetworkTypeArray = new String[3];

    




    /**
     * Dispatches on the view id. Back and cancel close the screen without sending anything. Every
     * edit below changes only the local struct until save is pressed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
            case R.id.cancel_btn:
                finish();
                break;

        // PrioSeq
        case R.id.first_priority_down_lay:
        // Moving first down and moving second up are the same swap of slots 0 and 1. For example,
        // Wired, WiFi, Mobile becomes WiFi, Wired, Mobile, and only the two affected labels are
        // redrawn.
        case R.id.second_priority_up_lay: {
            String tmp_str = mIPCNetNetworkStrategy_st.PrioSeq[0];
            mIPCNetNetworkStrategy_st.PrioSeq[0] = mIPCNetNetworkStrategy_st.PrioSeq[1];
            mIPCNetNetworkStrategy_st.PrioSeq[1] = tmp_str;

            SetNetworkTypeUI((TextView) findViewById(R.id.first_priority_tv), mIPCNetNetworkStrategy_st.PrioSeq[0]);
            SetNetworkTypeUI((TextView) findViewById(R.id.second_priority_tv), mIPCNetNetworkStrategy_st.PrioSeq[1]);
        }
        break;
        // Swaps slots 1 and 2. For example, Wired, WiFi, Mobile becomes Wired, Mobile, WiFi.
        case R.id.second_priority_down_lay: {
            String tmp_str = mIPCNetNetworkStrategy_st.PrioSeq[1];
            mIPCNetNetworkStrategy_st.PrioSeq[1] = mIPCNetNetworkStrategy_st.PrioSeq[2];
            mIPCNetNetworkStrategy_st.PrioSeq[2] = tmp_str;

            SetNetworkTypeUI((TextView) findViewById(R.id.second_priority_tv), mIPCNetNetworkStrategy_st.PrioSeq[1]);
            SetNetworkTypeUI((TextView) findViewById(R.id.third_priority_tv), mIPCNetNetworkStrategy_st.PrioSeq[2]);
        }
        break;
        // The same swap of slots 1 and 2 as moving second down, so third moves up by one.
        case R.id.third_priority_up_lay: {
            String tmp_str = mIPCNetNetworkStrategy_st.PrioSeq[1];
            mIPCNetNetworkStrategy_st.PrioSeq[1] = mIPCNetNetworkStrategy_st.PrioSeq[2];
            mIPCNetNetworkStrategy_st.PrioSeq[2] = tmp_str;

            SetNetworkTypeUI((TextView) findViewById(R.id.second_priority_tv), mIPCNetNetworkStrategy_st.PrioSeq[1]);
            SetNetworkTypeUI((TextView) findViewById(R.id.third_priority_tv), mIPCNetNetworkStrategy_st.PrioSeq[2]);
        }
            break;

        case R.id.force_change_to_ap_btn:
            // Flips the flag and redraws only this button. The current-network label that updateUI
            // derives from ForceToAP is left unchanged.
            mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.ForceToAP = !mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.ForceToAP;
            if (mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.ForceToAP) {
                force_change_to_ap_btn.setBackgroundResource(R.drawable.btn_enable);
            } else {
                force_change_to_ap_btn.setBackgroundResource(R.drawable.btn_disable);
            }
            break;
        case R.id.force_wired_net_at_router_mode_btn:
            mIPCNetNetworkStrategy_st.WiredNetworkStrategy.ForceRouterMode = !mIPCNetNetworkStrategy_st.WiredNetworkStrategy.ForceRouterMode;
            if (mIPCNetNetworkStrategy_st.WiredNetworkStrategy.ForceRouterMode) {
                force_wired_net_at_router_mode_btn.setBackgroundResource(R.drawable.btn_enable);
            } else {
                force_wired_net_at_router_mode_btn.setBackgroundResource(R.drawable.btn_disable);
            }
            break;

        case R.id.route_to_wired_network_btn:
            // Which strategy's flag flips depends on CurNetwork at click time. Wired only logs,
            // and any other code does nothing.
            if (mIPCNetNetworkStrategy_st.CurNetwork.contentEquals("WiFi")) {
                mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.RouteToWiredNetwork = !mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.RouteToWiredNetwork;

                if (mIPCNetNetworkStrategy_st.WiFiNetworkStrategy.RouteToWiredNetwork) {
                    route_to_wired_network_btn.setBackgroundResource(R.drawable.btn_enable);
                } else {
                    route_to_wired_network_btn.setBackgroundResource(R.drawable.btn_disable);
                }
            } else if (mIPCNetNetworkStrategy_st.CurNetwork.contentEquals("Wired")) {
                Log.e(TAG, "Wired mode not support wired to wired route");
            } else if (mIPCNetNetworkStrategy_st.CurNetwork.contentEquals("Mobile")) {
                mIPCNetNetworkStrategy_st.MobileNetworkStrategy.RouteToWiredNetwork = !mIPCNetNetworkStrategy_st.MobileNetworkStrategy.RouteToWiredNetwork;

                if (mIPCNetNetworkStrategy_st.MobileNetworkStrategy.RouteToWiredNetwork) {
                    route_to_wired_network_btn.setBackgroundResource(R.drawable.btn_enable);
                } else {
                    route_to_wired_network_btn.setBackgroundResource(R.drawable.btn_disable);
                }

            }
            break;
        case R.id.route_to_wifi_ap_btn:
            // Mirrors the route-to-wired case. Wired and Mobile flip their own RouteToAP flag,
            // WiFi only logs, and any other code does nothing.
            if (mIPCNetNetworkStrategy_st.CurNetwork.contentEquals("Wired")) {
                mIPCNetNetworkStrategy_st.WiredNetworkStrategy.RouteToAP = !mIPCNetNetworkStrategy_st.WiredNetworkStrategy.RouteToAP;

                if (mIPCNetNetworkStrategy_st.WiredNetworkStrategy.RouteToAP) {
                    route_to_wifi_ap_btn.setBackgroundResource(R.drawable.btn_enable);
                } else {
                    route_to_wifi_ap_btn.setBackgroundResource(R.drawable.btn_disable);
                }
            } else if (mIPCNetNetworkStrategy_st.CurNetwork.contentEquals("WiFi")) {
                Log.e(TAG, "Not support STA route to AP");
            } else if (mIPCNetNetworkStrategy_st.CurNetwork.contentEquals("Mobile")) {
                mIPCNetNetworkStrategy_st.MobileNetworkStrategy.RouteToAP = !mIPCNetNetworkStrategy_st.MobileNetworkStrategy.RouteToAP;

                if (mIPCNetNetworkStrategy_st.MobileNetworkStrategy.RouteToAP) {
                    route_to_wifi_ap_btn.setBackgroundResource(R.drawable.btn_enable);
                } else {
                    route_to_wifi_ap_btn.setBackgroundResource(R.drawable.btn_disable);
                }
            }
            break;

        // NotNetworkAP
        case R.id.wifi_ap_when_no_network_btn: {
            // Flips whether the device offers its own AP when no network is available, then
            // redraws the button.
            mIPCNetNetworkStrategy_st.NotNetworkAP = !mIPCNetNetworkStrategy_st.NotNetworkAP;

            if (mIPCNetNetworkStrategy_st.NotNetworkAP) {
                wifi_ap_when_no_network_btn.setBackgroundResource(R.drawable.btn_enable);
            } else {
                wifi_ap_when_no_network_btn.setBackgroundResource(R.drawable.btn_disable);
            }
        }
            break;

        case R.id.save_configuration: {
            // The same spinner is reused with a new message. Removing the pending runnable before
            // posting it again keeps a single 9000 ms fallback running from this click.
            progressDialog.setMessage(getString(R.string.str_set_network_strategy));
            progressDialog.show();
            mHandler.removeCallbacks(runnable);
            mHandler.postDelayed(runnable, INITTIMEOUT);

            // The entire struct is serialized, so unchanged fields are sent back with the values
            // the device reported.
            Cmds.IPCNetSetNetworkStrategy(mServiceStub, strDID, mIPCNetNetworkStrategy_st.toJSONString());
        }
        break;
        
        default:
            break;
            
        }
        
    }

	

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands this stub to the bridge service's unbindSetNull after the activity is destroyed.
        mBridgeService.unbindSetNull(this.mServiceStub);
    }

    /**
     * The text variant shows a short toast.
     */
    @Override
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showToast(int resId) {
        // The resource variant resolves the string and shows a long toast.
        Toast.makeText(this, getResources().getString(resId), Toast.LENGTH_LONG).show();
    }

}
