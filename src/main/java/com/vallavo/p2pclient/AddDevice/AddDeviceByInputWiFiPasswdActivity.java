/*
 * Collects the Wi-Fi name and password that a camera should join, then hands both to the next
 * setup screen for the mode given in the "add_device_action" extra. onCreate reads that mode,
 * builds the views and, when neither location permission is held, shows a confirm dialog whose OK
 * runs the generated dispatcher's check. Each onResume posts a delayed message to
 * permittionRequestHandler, which fills the SSID field from the current connection. Pressing next
 * passes through two optional confirm dialogs (5 GHz network, empty password) before
 * doStartConfigWifi starts the guide screen. When that screen returns with request code 201, its
 * result is passed up unchanged and this screen closes.
 */
package com.vallavo.p2pclient.AddDevice;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.R;

import java.util.List;

import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.MyUtil;

import permissions.dispatcher.PermissionRequest;

/**
 * Implements View.OnClickListener so that one onClick switch handles the back button, next button,
 * Wi-Fi settings link and show-password box.
 */
public class AddDeviceByInputWiFiPasswdActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "AddDeviceByInputWiFi...";

    private ImageButton back;
    private Button next_btn;
    private TextView wifi_notice_btn;
    private EditText wifi_pwd_et;
    private CheckBox wifi_pwd_show_chb;
    private EditText wifi_ssid_et;
    /**
     * Holds a view id of the screen that chose the setup method; doStartConfigWifi compares it
     * against those ids, and -1 means the extra was missing.
     */
    private int mActionMode = -1;
    private WifiManager mWifiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields -1, and the check below then closes the activity.
        mActionMode = getIntent().getIntExtra("add_device_action", -1);
        if (mActionMode < 0){
            finish();
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_device_by_input_wifi_passwd);
        LuUtil.translucentStatusBar(this,true);

        initView();
        initListener();

        Log.e(TAG,"............AddDeviceByInputWiFiPasswdActivity.........");
        // The prompt appears only when both fine and coarse location are lacking; holding either
        // one skips it.
        if (LuUtil.lacksPermission(m_context,Manifest.permission.ACCESS_FINE_LOCATION) &&
                LuUtil.lacksPermission(m_context,Manifest.permission.ACCESS_COARSE_LOCATION)){
            LuUtil.LuConfirmDialogInterface confirmInterface = new LuUtil.LuConfirmDialogInterface() {
                @Override
                public void didClickedOK() {
                    // Routes through the dispatcher, which calls permissionSucceed at once if
                    // every permission in its list is held, and otherwise requests them.
                    AddDeviceByInputWiFiPasswdActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(AddDeviceByInputWiFiPasswdActivity.this);
                }
            };
            LuUtil.showConfirmDialog(m_context,getString(R.string.str_notice),getString(R.string.lu_need_permission_location_message),confirmInterface);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The 300 ms delay runs the SSID lookup after the screen is back in front, so returning
        // from Wi-Fi settings refreshes the field.
        permittionRequestHandler.sendEmptyMessageDelayed(0,300);
    }

    private void initListener() {
        back.setOnClickListener(this);
        next_btn.setOnClickListener(this);
        wifi_notice_btn.setOnClickListener(this);
        wifi_pwd_show_chb.setOnClickListener(this);
    }

    private void initView() {
        TextView title = (TextView)findViewById(R.id.tv_camera_setting);
        title.setText(R.string.operation_add_device);
        back = (ImageButton) findViewById(R.id.back_btn);
        next_btn = (Button) findViewById(R.id.next_btn);
        wifi_notice_btn = (TextView)findViewById(R.id.wifi_notice_btn);
        wifi_pwd_show_chb = (CheckBox)findViewById(R.id.wifi_pwd_show_chb);
        wifi_pwd_et = (EditText)findViewById(R.id.pwd_et);
        wifi_ssid_et = (EditText)findViewById(R.id.wifi_ssid_et);
    }

    /**
     * Finds the first scan result whose SSID equals the given string and reports whether its
     * frequency lies strictly between 4900 and 5900 MHz. For example, 5180 gives true and 2437
     * gives false. With a null argument or no matching result, the frequency stays 0 and the
     * answer is false.
     */
    public static boolean isWifi5G(String currentBSSID, Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
        int current_frequency = 0;
        if (currentBSSID != null) {
            // Uses the cached results of the last Wi-Fi scan; no new scan is started here.
            List<ScanResult> scanResults = wifiManager.getScanResults();
            for (ScanResult scanResult : scanResults) {
                if (scanResult.SSID.equals(currentBSSID)){
                    current_frequency = scanResult.frequency;
                    return (current_frequency > 4900 && current_frequency < 5900);
                }
            }
        }
        return (current_frequency > 4900 && current_frequency < 5900);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                AddDeviceByInputWiFiPasswdActivity.this.finish();
                break;
            case R.id.next_btn:{
                final String ssid = wifi_ssid_et.getText().toString().trim();
                String tempPwd = "";
                // The length must exceed 1, so a one-character entry counts as no password and pwd
                // stays empty.
                final boolean hasPasswd = wifi_pwd_et.getText() != null & wifi_pwd_et.getText().length() > 1;
                if (hasPasswd){
                    tempPwd = wifi_pwd_et.getText().toString();
                }
                final String pwd = tempPwd;
                // Only an empty (after trim) SSID is rejected; the password is checked later in
                // startConfigWifi.
                if (ssid.length() == 0){
                    Toast.makeText(AddDeviceByInputWiFiPasswdActivity.this,getString(R.string.wifi_input_ssid),Toast.LENGTH_SHORT).show();
                    break;
                }
                // A 5 GHz match shows a dialog instead of proceeding: OK continues to
                // startConfigWifi, and cancel just dismisses it.
                if (isWifi5G(ssid,AddDeviceByInputWiFiPasswdActivity.this)){
                    final Dialog lDialog = new Dialog(AddDeviceByInputWiFiPasswdActivity.this,
                            android.R.style.Theme_Translucent_NoTitleBar);
                    lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    lDialog.setContentView(R.layout.r_okcanceldialogview);
                    TextView title = ((TextView) lDialog.findViewById(R.id.dialog_title));
                    title.setText(R.string.str_not_support_5G_wifi);
                    ((TextView) lDialog.findViewById(R.id.dialog_message)).setText(R.string.str_ask_go_ahead);
                    ((Button)lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
                    ((Button)lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            lDialog.dismiss();
                        }
                    });
                    ((Button)lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startConfigWifi(ssid,pwd);
                            lDialog.dismiss();
                        }
                    });
                    lDialog.show();
                    // Returns rather than breaks, so the startConfigWifi call below runs only
                    // through the dialog's OK button.
                    return;
                }

                // Code for starting config wifi
                startConfigWifi(ssid,pwd);
                break;
            }
            case R.id.wifi_notice_btn:{
                // Opens the system Wi-Fi settings; the SSID field is refilled by the onResume
                // handler when the user comes back.
                Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(settingsIntent);
                break;
            }
            case R.id.wifi_pwd_show_chb:{
                CheckBox chbox = (CheckBox)v;
                if(chbox.isChecked()){
                    // Switching between visible-password and password input toggles masking. The
                    // typeface is reset each time so the font does not change between the two
                    // modes.
                    wifi_pwd_et.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    wifi_pwd_et.setTypeface(Typeface.DEFAULT);
                }else{
                    wifi_pwd_et.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    wifi_pwd_et.setTypeface(Typeface.DEFAULT);
                }
                break;
            }
            default:
                break;
        }
    }
    /**
     * Takes ssid and pwd as already validated by onClick. An empty pwd triggers a confirm dialog
     * whose OK continues with the empty password. A non-empty pwd goes straight on.
     */
    private void startConfigWifi(final String ssid,final String pwd) {
        // Check the passwd whether it is empty
        if (pwd.length() == 0){
            final Dialog lDialog = new Dialog(AddDeviceByInputWiFiPasswdActivity.this,
                    android.R.style.Theme_Translucent_NoTitleBar);
            lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            lDialog.setContentView(R.layout.r_okcanceldialogview);
            TextView title = ((TextView) lDialog.findViewById(R.id.dialog_title));
            title.setText(R.string.str_notice);
            ((TextView) lDialog.findViewById(R.id.dialog_message)).setText(R.string.config_net_wifi_pwd_empty);
            ((Button)lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
            ((Button)lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lDialog.dismiss();
                }
            });
            ((Button)lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doStartConfigWifi(ssid,pwd);
                    lDialog.dismiss();
                }
            });
            lDialog.show();
        }else {doStartConfigWifi(ssid,pwd);}
    }
    /**
     * Receives the SSID and password under the parameter names cameraId and cameraPwd and forwards
     * them as the "cameraid" and "camera_pwd" extras. The AP mode and the voice/QR-code mode each
     * open their own guide activity with request code 201. Any other mode starts nothing.
     */
    private void doStartConfigWifi(String cameraId,String cameraPwd){
        if (mActionMode == R.id.add_device_and_config_wifi_by_ap_lay){
            Intent extIntent = new Intent(this,AddDeviceAPGuideActivity.class);
            extIntent.putExtra("add_device_action",mActionMode);
            extIntent.putExtra("cameraid",cameraId);
            extIntent.putExtra("camera_pwd",cameraPwd);
            startActivityForResult(extIntent,201);
        }
        else if (mActionMode == R.id.add_voice_qrcode_config_lay){
            Intent extIntent = new Intent(this,AddDeviceQRCodeGuideActivity.class);
            extIntent.putExtra("add_device_action",mActionMode);
            extIntent.putExtra("cameraid",cameraId);
            extIntent.putExtra("camera_pwd",cameraPwd);
            startActivityForResult(extIntent,201);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG,"requestCode:"+requestCode + " resultCode:"+resultCode);
        // The guide's result with request code 201 is passed up as code 201 with the same data,
        // and this screen closes. This lets the whole chain of add-device screens unwind in one
        // step.
        if(requestCode==201) {
            setResult(201, data);
            finish();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so it may update wifi_ssid_et directly. It stops with a toast when
     * Wi-Fi is off and only logs when no connection info is available.
     */
    Handler permittionRequestHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!mWifiManager.isWifiEnabled()){
                Toast.makeText(AddDeviceByInputWiFiPasswdActivity.this,R.string.no_wifi,Toast.LENGTH_LONG).show();
                return;
            }
            if (mWifiManager == null){
                Log.e(TAG,"mWifiManager is null");
                return;
            }
            WifiInfo info = mWifiManager.getConnectionInfo();
            if (info == null ){
                Log.e(TAG,"mWifiManager.getConnectionInfo() failed!");
                return;
            }
            // The field is left untouched when no SSID is returned, which keeps any name the user
            // typed.
            String ssid = MyUtil.getConnectedSSID(m_context);
            Log.e(TAG,"ssid:"+ssid);
            if (ssid != null)
                wifi_ssid_et.setText(ssid);
        }
    };

    /**
     * Called by the dispatcher when all requested permissions are held; it only logs, because the
     * SSID lookup runs from onResume anyway.
     */
    public void permissionSucceed(){
        Log.e(TAG,"permissionSucceed");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to the dispatcher
        AddDeviceByInputWiFiPasswdActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    public void permissionShowRationable(final PermissionRequest request) {
        Log.e(TAG,"permissionShowRationable");
        // Proceeds at once, so the system permission request follows without any explanation
        // screen.
        request.proceed();
    }
    public void permissionDenied() {
        Log.e(TAG,"permissionDenied");
    }
    public void permissionAskAgain() {
        Log.e(TAG,"permissionAskAgain");
    }
}
