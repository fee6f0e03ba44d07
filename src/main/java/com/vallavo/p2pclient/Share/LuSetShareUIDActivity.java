/*
 * Lets the user view and edit the local share UID and its password, both held in the
 * LuCameraShareManager singleton, and prefills the fields from it on creation. The UID can be
 * typed or scanned: the scan button starts CaptureActivity with request code 2014, and
 * onActivityResult copies the "cameraid" extra into the UID field when the result code is 201.
 * Camera permission is checked first through LuSetShareUIDActivityPermissionsDispatcher, which
 * calls back into the permission* methods below. Saving checks the UID, writes UID and password
 * back to the manager and finishes.
 */
package com.vallavo.p2pclient.Share;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.R;
import com.zxing.activity.CaptureActivity;

import object.p2pipcam.camera.LuCameraShareManager;
import object.p2pipcam.utils.LuUtil;

import permissions.dispatcher.PermissionRequest;

public class LuSetShareUIDActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "ShareLocalDevice";
    /**
     * Same singleton that LuShareLocalDeviceActivity rereads in onResume, so a saved UID appears
     * there once this screen finishes.
     */
    LuCameraShareManager shareManager = LuCameraShareManager.shareInstance();

    EditText et_uid;
    EditText et_pwd;
    ImageButton btn_show_pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_share_uid);
        LuUtil.translucentStatusBar(this,true);
        setupSubviews();
    }

    void setupSubviews(){
        findViewById(R.id.back_btn).setOnClickListener(this);

        et_uid = (EditText) findViewById(R.id.et_uid);
        et_pwd = (EditText) findViewById(R.id.et_pwd);

        String shareUID = shareManager.getShareUID();
        // The password is prefilled only when a UID exists; a stored password with no UID stays
        // hidden.
        if (shareUID != null){
            et_uid.setText(shareUID);

            String pwd = shareManager.getSharePassword();
            if (pwd != null){
                et_pwd.setText(pwd);
            }
        }

        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_scan_qrcode).setOnClickListener(this);
        findViewById(R.id.btn_buy_uid).setOnClickListener(this);
        btn_show_pwd = (ImageButton) findViewById(R.id.btn_show_pwd);
        btn_show_pwd.setOnClickListener(this);
    }

    void saveBtnAction(){
        String uid = et_uid.getText().toString();
        // The only format check is a non-empty value containing a hyphen: "ABC-123" passes and
        // "ABC123" is rejected. The password is not checked, so an empty one is saved as is.
        if (uid.isEmpty() || !uid.contains("-")){
            showToast("请输入有效的UID");
            return;
        }

        String pwd = et_pwd.getText().toString();
        // The update must come before finish() so the calling screen reads the new values when it
        // resumes.
        shareManager.updateShareInfo(uid,pwd);

        showToast(R.string.global_save_succeed);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_btn:{
                finish();
            }
            break;
            case R.id.btn_confirm:{
                saveBtnAction();
            }
            break;
            case R.id.btn_scan_qrcode:
                // Without camera permission the dispatcher is asked instead. Its success callback,
                // permissionSucceed, only logs, so the scanner is started from the else branch on
                // a later tap once permission is held.
                if (LuUtil.lacksPermission(m_context, Manifest.permission.CAMERA)){
                    LuSetShareUIDActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(LuSetShareUIDActivity.this);
                }else{
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isLocalUID", true);
                    Intent newIntent = new Intent(this, CaptureActivity.class);
                    newIntent.putExtras(bundle);
                    // 2014 is the request code that onActivityResult matches to pick up the
                    // scanned UID.
                    startActivityForResult(newIntent, 2014);
                }
                break;
            case R.id.btn_buy_uid:
                break;
            case R.id.btn_show_pwd:
                // The selected state stores the toggle: selected shows the password as plain text
                // and unselected masks it again.
                btn_show_pwd.setSelected(!btn_show_pwd.isSelected());
                if (btn_show_pwd.isSelected()){
                    et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // Moves the cursor back to the end of the text after the display mode changes.
                    et_pwd.setSelection(et_pwd.getText().length());
                }else{
                    et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_pwd.setSelection(et_pwd.getText().length());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan (result code 201) for this request is handled. An empty
        // "cameraid" leaves whatever the user already typed.
        if (requestCode == 2014 && resultCode == 201){
            String resultString = data.getStringExtra("cameraid");
            if (!TextUtils.isEmpty(resultString)) {
                et_uid.setText(resultString);
            }
        }
    }

    public void permissionSucceed() {
        Log.d(TAG,"permissionSucceed");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher must get the result to call permissionSucceed, permissionAskAgain or
        // permissionDenied. The loop then checks the camera entry on its own and offers a dialog
        // that opens the app's settings page.
        LuSetShareUIDActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        Log.d(TAG,"onRequestPermissionsResult");
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals("android.permission.CAMERA") && grantResults[i] == PackageManager
                    .PERMISSION_DENIED) {
                LuUtil.showConfirmDialog(m_context, getString(R.string.lu_permission_request_title), getString(R.string.lu_permission_camera_message), new LuUtil.LuConfirmDialogInterface() {
                    @Override
                    public void didClickedOK() {
                        LuUtil.toSelfSetting(m_context);
                    }
                });
                // Stops after the first denied camera entry so no more than one dialog is shown.
                break;
            }
        }
    }

    /**
     * Called when Android wants a rationale shown. No explanation is displayed; proceed() asks for
     * the permission again right away.
     */
    public void permissionShowRationable(PermissionRequest permissionRequest) {
        Log.d(TAG,"permissionShowRationable");
        permissionRequest.proceed();
    }

    public void permissionDenied() {
        Log.d(TAG,"permissionDenied");
    }

    /**
     * Reached when the permission was denied and Android reports no rationale to show, which is
     * the case after the user chose not to be asked again.
     */
    public void permissionAskAgain() {
        Log.d(TAG,"permissionAskAgain");
    }
}
