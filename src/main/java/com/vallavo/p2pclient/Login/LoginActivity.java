/*
 * Runs the sign-in screen: it restores saved accounts from preferences, lets the user pick a
 * server region, and logs in either against the account server or as a local session, then opens
 * MainActivity. onCreate picks the start path in a fixed order: a no-login flag goes straight to
 * local login, a pending privacy prompt blocks everything else, and otherwise push extras are read
 * and the stored login state may start an automatic login. Server login runs in LoginAsyncTask,
 * which first probes for a camera in AP mode and only falls back to the account server when none
 * answers. The saved accounts live both in mUsrAndPwdPairList and as a JSON array under the
 * "UserList" preference, and LoginToServer keeps the two in step. A stored region is required
 * before any login, register or password-reset step goes ahead.
 */
package com.vallavo.p2pclient.Login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.DemoApplication;
import com.vallavo.p2pclient.MainActivity;
import com.vallavo.p2pclient.More.PrivacyActivity;
import com.vallavo.p2pclient.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import object.p2pipcam.adapter.AdapterItemClick;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.SearchResultHandler;
import object.p2pipcam.customComponent.LuChoiseItemDialog;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.PrefUtils;
import object.p2pipcam.utils.SpinnerPopupWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.PermissionRequest;

public class LoginActivity extends BaseActivity implements View.OnClickListener, AdapterItemClick {
    private static final String TAG = "LoginActivity";
    /**
     * Points at the live instance from the end of onCreate until onDestroy and is null otherwise,
     * so readers must check it.
     */
    public static LoginActivity mSelf;
    /**
     * Holds saved accounts in the order they were read or stored; itemClick indexes into it by the
     * popup position, and LoginToServer rewrites the "UserList" preference from it.
     */
    private List<LoginActivity.UsrAndPwdPair> mUsrAndPwdPairList = new ArrayList();
    private TextView bt_register;
    private TextView bt_forget;
    private Button bt_login;
    private EditText login_password;
    private EditText login_user;
    private TextView change_tv;
    private LinearLayout local_login_btn;
    private Button set_country_code_btn;
    private ImageButton show_pwd_btn;
    private SpinnerPopupWindow mSpinerPopWindow;
    /**
     * Device id taken from a push intent; it is forwarded to MainActivity in the "devid" extra
     * after login and cleared in onPause.
     */
    private String mPushDevid = null;

    public LoginActivity() {
    }

    /**
     * Views are bound and listeners attached before any field is touched, and the static mSelf is
     * published only after that.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(1);
        this.setContentView(R.layout.activity_login);
        LuUtil.translucentStatusBar(this, true);
        this.initView();
        this.initListener();
        mSelf = this;
        String devReport = "";
        // The last user name is prefilled; its password is filled below only when the same name
        // appears in the saved list.
        String usr = PrefUtils.getString(LoginActivity.this, "UserName", "");
        this.login_user.setText(usr);
        String userlist = PrefUtils.getString(this, "UserList", "");
        this.mSpinerPopWindow = new SpinnerPopupWindow(this.getApplicationContext(), this);
        // Each stored entry is an object with "usr" and "pwd"; the popup and mUsrAndPwdPairList
        // receive entries in the same order, which itemClick relies on. A malformed entry stops
        // parsing there, keeping the entries read so far and skipping the hide step below.
        if (userlist.length() > 0) {
            try {
                JSONArray array = new JSONArray(userlist);

                for (int i = 0; i < array.length(); ++i) {
                    JSONObject object = array.getJSONObject(i);
                    LoginActivity.UsrAndPwdPair usrpair = new LoginActivity.UsrAndPwdPair();
                    usrpair.usr = object.getString("usr");
                    usrpair.pwd = object.getString("pwd");
                    if (usrpair.usr.equals(usr)) {
                        this.login_password.setText(usrpair.pwd);
                    }

                    this.mSpinerPopWindow.addData(usrpair.usr);
                    this.mUsrAndPwdPairList.add(usrpair);
                }

                // With zero or one saved account there is nothing to switch to, so the
                // account-switch link is hidden.
                if (array.length() <= 1) {
                    this.change_tv.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The no-login flag wins over the privacy prompt, and while the prompt is still needed no
        // push data is read and no automatic login happens.
        this.mPushDevid = null;
        if (LuUtil.getNoLoginFlag()) {
            this.loginAsLocal();
        } else if (LuDefaultSetting.isNeedShowPrivacy(this.m_context)) {
            this.showPriDialog();
        } else {
            Log.d("LoginActivity", "....onCreate....." + this.getIntent());
            Intent jump_intent = this.getIntent();
            if (jump_intent != null) {
                // Push data comes in one of two shapes: an "extra" JSON string holding a
                // "deviceReport" string, or a bare "deviceReport" extra; either way the report is
                // itself JSON whose "did" becomes mPushDevid. When both extras are present,
                // "extra" is used. A plain "devid" extra is read only when neither is present.
                if (jump_intent.hasExtra("extra") || jump_intent.hasExtra("deviceReport")) {
                    if (jump_intent.hasExtra("extra")) {
                        String strextra = jump_intent.getStringExtra("extra");
                        Log.i("LoginActivity", "strextra: " + strextra);
                        try {
                            JSONObject obj = new JSONObject(strextra);
                            devReport = obj.getString("deviceReport");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (jump_intent.hasExtra("deviceReport")) {
                        devReport = jump_intent.getStringExtra("deviceReport");
                    }

                    Log.i("LoginActivity", "deviceReport: " + devReport);

                    try {
                        // If no report was found, devReport stays empty, this parse throws, and
                        // mPushDevid stays null.
                        JSONObject obj = new JSONObject(devReport);
                        this.mPushDevid = obj.getString("did");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (jump_intent.hasExtra("devid")) {
                    this.mPushDevid = jump_intent.getStringExtra("devid");
                }

                // State 1 is what a successful server login stores and state 2 what local or AP
                // login stores. State 1 also needs a saved user name, and state 2 is not resumed
                // automatically for the two OEM builds checked here.
                int loginState = LuDefaultSetting.getLoginState(this.m_context);
                if (loginState == 1 && usr != null && usr.length() > 0) {
                    // Uses the prefilled name and the password restored from the saved list, so a
                    // name whose password was not found ends at the empty-password message.
                    this.LoginToServer();
                } else if (loginState == 2 && LuUtil.g_current_oem != LuUtil.g_oem_kingfishercam && LuUtil.g_current_oem != LuUtil.g_oem_sxlink) {
                    this.loginAsLocal();
                }
            }

        }
    }

    protected void onResume() {
        super.onResume();
        // A missing region is shown as "China" for display only; the stored value stays null, so
        // checkServerRegion still fails until the user picks one.
        String code = LuDefaultSetting.getLoginRegion(m_context);
        if(code == null){
            code = "China";
        }
        // The stored code is mapped to its display label through the region map held by
        // BridgeService.
        set_country_code_btn.setText((CharSequence) BridgeService.mSelf.regionMapInfo(m_context).get(code));
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onPause() {
        super.onPause();
        // Because the id is cleared here, a login started after the screen has paused and resumed
        // opens MainActivity without it.
        this.mPushDevid = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onDestroy() {
        Log.d("LoginActivity", "destroyed...");
        // Cleared so static callers stop reaching a destroyed screen.
        mSelf = null;
        super.onDestroy();
    }

    /**
     * Messages are passed on only once MainActivity has finished its setup; before that they are
     * just logged and dropped.
     */
    public void onMessage(String did, Map<String, String> params) {
        if (MainActivity.g_didInitMainActivity) {
            MainActivity.mSelf.onMessage(did, params);
        } else {
            Log.w("LoginActivity", "判断是否为登录界面，如果是，则直接登录后播放。不过这个应该很少见了，暂时忽略");
        }

    }

    /**
     * Every clickable view except the password toggle routes to this activity's onClick.
     */
    private void initListener() {
        this.bt_register.setOnClickListener(this);
        this.bt_forget.setOnClickListener(this);
        this.bt_login.setOnClickListener(this);
        this.change_tv.setOnClickListener(this);
        this.local_login_btn.setOnClickListener(this);
        this.set_country_code_btn.setOnClickListener(this);
        // The button's selected state tracks whether the password is shown: selected reveals the
        // text with HideReturnsTransformationMethod and unselected masks it again. Each branch
        // puts the cursor back at the end of the text after swapping the method.
        this.show_pwd_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText passSet = (EditText) LoginActivity.this.findViewById(R.id.login_password);
                if (passSet != null) {
                    show_pwd_btn.setSelected(!show_pwd_btn.isSelected());
                    if (show_pwd_btn.isSelected()) {
                        passSet.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        passSet.setSelection(passSet.getText().length());
                    } else {
                        passSet.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        passSet.setSelection(passSet.getText().length());
                    }

                }
            }
        });
    }

    private void initView() {
        show_pwd_btn = (ImageButton) findViewById(R.id.show_pwd_btn);
        this.bt_register = (TextView) this.findViewById(R.id.bt_register);
        this.bt_forget = (TextView) this.findViewById(R.id.bt_forget);
        this.bt_login = (Button) this.findViewById(R.id.bt_login);
        this.login_password = (EditText) this.findViewById(R.id.login_password);
        this.login_user = (EditText) this.findViewById(R.id.login_user);
        this.local_login_btn = (LinearLayout)this.findViewById(R.id.local_login_btn);
        this.change_tv = (TextView) this.findViewById(R.id.change_tv);
        this.set_country_code_btn = (Button)this.findViewById(R.id.set_country_code_btn);
        // The region code decides the user-name hint: "China", which is also the default when none
        // is stored, asks for an account, and any other region asks for an email.
        String code = LuDefaultSetting.getLoginRegion(m_context);
        if(code == null){
            code = "China";
        }
        set_country_code_btn.setText((CharSequence) BridgeService.mSelf.regionMapInfo(m_context).get(code));
        if(code.equals("China")) {
            login_user.setHint(getString(R.string.input_account_tips));
        }else{
            login_user.setHint(getString(R.string.input_email_tips));
        }
        // OEM-specific layout: one build hides the top logo and bottom image and shows the local
        // login button, another hides that button.
        if (LuUtil.g_current_oem == LuUtil.g_oem_sxlink) {
            this.findViewById(R.id.iv_bottom_bg).setVisibility(View.GONE);
            this.findViewById(R.id.iv_top_log).setVisibility(View.GONE);
            local_login_btn.setVisibility(View.VISIBLE);
        } else if (LuUtil.g_current_oem == LuUtil.g_oem_kingfishercam) {
            local_login_btn.setVisibility(View.GONE);
        }

    }

    /**
     * Updates only an existing entry: the first object whose "usr" equals the given name gets the
     * new password, and the array is written back. With an empty preference, no match or bad JSON,
     * nothing is stored and no new entry is added. Being static, it needs only a Context.
     */
    public static void updateAccountPwdInfo(Context context, String usr, String pwd) {
        String userlist = PrefUtils.getString(context, "UserList", "");
        if (userlist.length() > 0) {
            try {
                JSONArray array = new JSONArray(userlist);
                boolean update = false;

                for (int i = 0; i < array.length(); ++i) {
                    JSONObject object = array.getJSONObject(i);
                    if (object.getString("usr").equals(usr)) {
                        object.put("pwd", pwd);
                        update = true;
                        break;
                    }
                }

                Log.d("LoginActivity", "=====devlist=====" + array);
                if (update) {
                    PrefUtils.setString(context, "UserList", array.toString());
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Falls back to the region picker when no region is stored. Otherwise it records login state
     * 2, passes along any push device id, has BridgeService refresh cameras and opens MainActivity
     * without contacting the account server.
     */
    private void loginAsLocal() {
        if (!checkServerRegion()) {
            showAreaDialog();
        } else {
            BridgeService.mSelf.updateServerRegion();
            LuDefaultSetting.setLoginState(m_context,2);
            Bundle bundle = new Bundle();
            if (this.mPushDevid != null)
                bundle.putString("devid", this.mPushDevid);
            BridgeService.mSelf.refreshAllCamera();
            LuUtil.gotoActivity(m_context, MainActivity.class, bundle);
        }
    }

    /**
     * Checks the region first, so nothing is saved without one, then validates input, saves the
     * account and starts LoginAsyncTask.
     */
    private void LoginToServer() {
        if (!checkServerRegion()) {
            showAreaDialog();
        } else {
            String user = this.login_user.getText().toString().trim();
            String password = this.login_password.getText().toString().trim();
            // Empty-field checks are skipped when BridgeService reports an AP-mode address, so the
            // task may run with empty strings.
            if (BridgeService.isAPModeIPAddress()) {
                // AP mode needs no account, so empty input is allowed
            } else if (user.length() == 0) {
                MessageDialog.showCustomMessageOKNoTitle(this, this.getResources().getText(R.string.user_name_no_empty).toString());
                return;
            } else if (password.length() == 0) {
                MessageDialog.showCustomMessageOKNoTitle(this, this.getResources().getText(R.string.pwd_no_empty).toString());
                return;
            }

            // The name and remember flag are stored before the network result is known, so a
            // failed login still leaves them saved.
            PrefUtils.setString(this, "UserName", this.login_user.getText().toString().trim());
            PrefUtils.setBoolean(this, "RmbPwd", true);
            boolean contain = false;

            // A known account gets the new password and is moved to the end of the list; for
            // example [a, b, c] with b logging in becomes [a, c, b]. Names must match the trimmed
            // input exactly.
            for (int index = 0; index < this.mUsrAndPwdPairList.size(); ++index) {
                LoginActivity.UsrAndPwdPair pair = (LoginActivity.UsrAndPwdPair) this.mUsrAndPwdPairList.get(index);
                if (pair.usr.contentEquals(user)) {
                    contain = true;
                    pair.pwd = password;
                    this.mUsrAndPwdPairList.remove(index);
                    this.mUsrAndPwdPairList.add(pair);
                    break;
                }
            }

            // A new name is appended, so the most recently used account always sits at the end.
            if (!contain) {
                LoginActivity.UsrAndPwdPair newPair = new LoginActivity.UsrAndPwdPair();
                newPair.usr = user;
                newPair.pwd = password;
                this.mUsrAndPwdPairList.add(newPair);
            }

            // The whole list is rewritten to "UserList" each time; a failed put only drops that
            // one field from its entry.
            JSONArray userArray = new JSONArray();

            for (int i = 0; i < this.mUsrAndPwdPairList.size(); ++i) {
                LoginActivity.UsrAndPwdPair savedPair = (LoginActivity.UsrAndPwdPair) this.mUsrAndPwdPairList.get(i);
                JSONObject obj = new JSONObject();

                try {
                    obj.put("usr", savedPair.usr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    obj.put("pwd", savedPair.pwd);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                userArray.put(obj);
            }

            PrefUtils.setString(this, "UserList", userArray.toString());
            // Name and password reach doInBackground as params[0] and params[1].
            new LoginActivity.LoginAsyncTask().execute(new String[]{user, password});
        }
    }

    /**
     * Forget-password and register need both a network and a stored region; login checks only the
     * network here because LoginToServer does its own region check. Local login and the region
     * button work without a network.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_forget:
                if (!BridgeService.isNetworkConnected(this)) {
                    MessageDialog.showCustomMessageOKNoTitle(this, getResources().getText(R.string.no_network_hint).toString());
                } else if (!checkServerRegion()) {
                    showAreaDialog();
                } else {
                    String username = LoginActivity.this.login_user.getText().toString().trim();
                    Intent intent = new Intent(this, ForgetActivity.class);
                    intent.putExtra("username", username);
                    this.startActivity(intent);
                }
                break;
            case R.id.bt_login:
                if (!BridgeService.isNetworkConnected(this)) {
                    MessageDialog.showCustomMessageOKNoTitle(this, this.getResources().getText(R.string.no_network_hint).toString());
                } else {
                    this.LoginToServer();
                }
                break;
            case R.id.bt_register:
                if (!BridgeService.isNetworkConnected(this)) {
                    MessageDialog.showCustomMessageOKNoTitle(this, this.getResources().getText(R.string.no_network_hint).toString());
                } else if (!checkServerRegion()) {
                    showAreaDialog();
                } else {
                    Intent intentRegister = new Intent(this, RegisterActivity.class);
                    this.startActivity(intentRegister);
                }
                break;
            case R.id.change_tv:
                if (this.mSpinerPopWindow.isShowing()) {
                    this.mSpinerPopWindow.dismiss();
                } else {
                    this.showSpinWindow();
                }
                break;
            case R.id.local_login_btn:
                loginAsLocal();
                break;
            case R.id.set_country_code_btn:
                showAreaDialog();
                break;
        }

    }

    /**
     * Only a null stored region counts as unset.
     */
    boolean checkServerRegion(){
        String code = LuDefaultSetting.getLoginRegion(m_context);// null为不配置服务器 不然全部配置服务器信息
        if(code == null){
            return false;
        }
        return true;
    }

    /**
     * Lists the region descriptions from BridgeService; the chosen row's description is shown on
     * the button and mapped back to a code before it is stored.
     */
    private void showAreaDialog() {
        final List<String> areaList = BridgeService.mSelf.regionDescriptionArr(m_context);
        LuChoiseItemDialog dialog = new LuChoiseItemDialog.Builder(m_context,getString(R.string.select_region_title),areaList).create();
        dialog.setInterface(new LuChoiseItemDialog.LuChoiseItemDialogCallback() {
            @Override
            public void didSelectItem(int section, int row) {
                String desc = areaList.get(row);
                set_country_code_btn.setText(desc);
                String code = BridgeService.mSelf.regionForDescription(m_context,desc);
                LuDefaultSetting.setLoginRegion(m_context,code);
                //管理员配置服务器信息(注意必存储完之后方可执行)  登陆都是从本地存储里去取服务器信息 所以不可逻辑混乱
                BridgeService.mSelf.updateServerAddress(m_context);
                // Applies the same hint rule as initView.
                if(code.equals("China")) {
                    login_user.setHint(getString(R.string.input_account_tips));
                }else{
                    login_user.setHint(getString(R.string.input_email_tips));
                }
            }
        });
        dialog.show();
    }

    /**
     * Sizes the popup to the user field's width and drops it down under that field.
     */
    private void showSpinWindow() {
        Log.e("", "showSpinWindow");
        this.mSpinerPopWindow.setWidth(this.login_user.getWidth());
        this.mSpinerPopWindow.showAsDropDown(this.login_user);
    }

    /**
     * A position inside the saved list restores both name and password; any other position fills
     * only the name from the passed text. The popup closes either way.
     */
    public void itemClick(int position, String u) {
        if (position < this.mUsrAndPwdPairList.size()) {
            LoginActivity.UsrAndPwdPair pair = (LoginActivity.UsrAndPwdPair) this.mUsrAndPwdPairList.get(position);
            this.login_user.setText(pair.usr);
            this.login_password.setText(pair.pwd);
        } else {
            this.login_user.setText(u);
        }

        this.mSpinerPopWindow.dismiss();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("LoginActivity", "onActivityResult ---------------------");
        // Only the 20/21 request and result pair is handled, storing the returned "country" under
        // the "country_code" preference.
        if (requestCode == 20 && resultCode == 21) {
            String country = data.getStringExtra("country");
            Log.e("LoginActivity", "select " + country);
            PrefUtils.setString(this, "country_code", country);
        }

    }

    /**
     * The dialog is not cancelable, so the only ways out are its two buttons. Rejecting dismisses
     * it and asks DemoApplication to exit; accepting stores that the prompt is no longer needed,
     * tells DemoApplication, and runs the permission check through the PermissionsDispatcher
     * helper. Neither path starts a login.
     */
    private void showPriDialog() {
        View view = this.initDialogView();
        final AlertDialog dialog = (new android.app.AlertDialog.Builder(this)).setCancelable(false).setView(view).create();
        Log.d("LoginActivity", "start show privacy alert");
        dialog.show();
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("LoginActivity", "reject primary dialog, will check exit");
                dialog.dismiss();
                DemoApplication.mSelf.exit();
            }
        });
        view.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("LoginActivity", "accept primary dialog, will check permission");
                dialog.dismiss();
                LuDefaultSetting.setNeedShowPrivacy(LoginActivity.this.m_context, false);
                DemoApplication.mSelf.didAcceptPrivacy();
                LoginActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(LoginActivity.this);
            }
        });
    }

    /**
     * Limits the scroll area to half the screen height, for example 960 pixels on a 1920-pixel
     * display, and turns the two bracketed rule names inside the tip text into links.
     */
    private View initDialogView() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int winHeight = dm.heightPixels;
        View rootView = LayoutInflater.from(this).inflate(R.layout.pri_dialog, (ViewGroup) null);
        View scroller = rootView.findViewById(R.id.scrollView);
        ViewGroup.LayoutParams layoutParams = scroller.getLayoutParams();
        layoutParams.height = (int) ((double) winHeight * 0.5D);
        scroller.requestLayout();
        String alert_content = this.getString(R.string.lu_privacy_dialog_tip1, new Object[]{this.getString(R.string.my_app_name)});
        String service_rule = String.format("《%s》", new Object[]{this.getString(R.string.lu_privacy_dialog_key_service)});
        String privacy_rule = String.format("《%s》", new Object[]{this.getString(R.string.lu_privacy_dialog_key_privacy)});
        SpannableString spannableString = new SpannableString(alert_content);
        // Each span overrides the URL behaviour and opens PrivacyActivity with "type" 1 for the
        // service terms or 2 for the privacy policy.
        URLSpan clickSpanService = new URLSpan("") {
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this.m_context, PrivacyActivity.class);
                intent.putExtra("type", 1);
                LoginActivity.this.startActivity(intent);
            }
        };
        URLSpan clickSpanPrivacy = new URLSpan("") {
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this.m_context, PrivacyActivity.class);
                intent.putExtra("type", 2);
                LoginActivity.this.startActivity(intent);
            }
        };
        // lastIndexOf gives -1 when a phrase is not in the text, which makes setSpan throw; the
        // spans are set in order, so a missing privacy phrase still keeps the service link.
        int indexService = alert_content.lastIndexOf(service_rule);
        int indexPrivacy = alert_content.lastIndexOf(privacy_rule);

        try {
            spannableString.setSpan(clickSpanService, indexService, indexService + service_rule.length(), 17);
            spannableString.setSpan(clickSpanPrivacy, indexPrivacy, indexPrivacy + privacy_rule.length(), 17);
        } catch (Exception e) {
            // a missing key phrase leaves the text without links
        }

        TextView privacyTextView = (TextView) rootView.findViewById(R.id.privacy_textview);
        privacyTextView.setText(spannableString);
        // LinkMovementMethod lets taps on the spans reach their onClick.
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        return rootView;
    }

    /**
     * Called once permissions are granted; it only logs.
     */
    public void permissionSucceed() {
        Log.d("LoginActivity", "permissionSucceed");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the results to the PermissionsDispatcher helper so it can call back into this
        // activity.
        LoginActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        Log.d("LoginActivity", "onRequestPermissionsResult");

        for (int i = 0; i < permissions.length; ++i) {
            String prePermission = permissions[i];
            if (prePermission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                int res = grantResults[i];
            }
        }

    }

    /**
     * Skips any explanation and continues the request at once.
     */
    public void permissionShowRationable(PermissionRequest request) {
        Log.d("LoginActivity", "permissionShowRationable");
        request.proceed();
    }

    public void permissionDenied() {
        Log.d("LoginActivity", "permissionDenied");
    }

    public void permissionAskAgain() {
        Log.d("LoginActivity", "permissionAskAgain");
    }

    /**
     * Runs the login off the UI thread behind a loading dialog: it first looks for a camera in AP
     * mode and asks BridgeService to log in to the server only when none is found.
     */
    private class LoginAsyncTask extends AsyncTask<String, Void, Integer> {
        /**
         * Written by the search callback and read by the polling loop and onPostExecute, so
         * volatile makes the writes visible across threads.
         */
        private volatile boolean isAPMode = false;
        volatile String apModeDevid = null;

        private LoginAsyncTask() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            LuDialog.getInstance().showLoading(m_context, LoginActivity.this.getString(R.string.login_status_logging_in));
        }

        protected Integer doInBackground(String... params) {
            if (BridgeService.isAPModeIPAddress()) {
                BridgeService.mSelf.startSearch(new SearchResultHandler() {
                    public void setSearchResultData(int cameraCount, String cameraName, String strMac, String strDeviceID, String strIp, int port, int nCameraType) {
                        Log.d("LoginActivity", "lan search devid = " + strDeviceID + " ipaddr = " + strIp);
                        if (strIp.equals("192.168.10.1")) {
                            LoginAsyncTask.this.apModeDevid = strDeviceID;
                            LoginAsyncTask.this.isAPMode = true;
                        }
                    }
                });
                int checkcnt = 100;

                while (!this.isAPMode) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (--checkcnt <= 0) {
                        break;
                    }
                }

                BridgeService.mSelf.stopSearch();
            }

            // The returned code matters only when no AP device was found, because onPostExecute
            // decides the AP case from isAPMode, not from this value.
            if (this.isAPMode) {
                return -119110;
            } else {
                // If the address looked like AP mode but no device answered in time, this still
                // calls the server, possibly with empty fields.
                return Integer.valueOf(BridgeService.mSelf.loginServer(params[0], params[1]));
            }
        }

        /**
         * The loading dialog is closed before any branch runs.
         */
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            LuDialog.getInstance().close();
            if (this.isAPMode) {
                // AP mode registers the found device on BridgeService with fixed credentials and
                // saves its id under "apModeDevid", then follows the same steps as loginAsLocal
                // with login state 2 and adds a toast.
                BridgeService.mSelf.isAPMode = true;
                BridgeService.mSelf.apCamera = new CameraParamsBean(this.apModeDevid, this.apModeDevid, "admin", "admin");
                LuDefaultSetting.setStringForKey(m_context, "apModeDevid", apModeDevid);
                BridgeService.mSelf.updateServerRegion();
                LuDefaultSetting.setLoginState(m_context,2);
                Bundle bundle = new Bundle();
                if (LoginActivity.this.mPushDevid != null)
                    bundle.putString("devid", LoginActivity.this.mPushDevid);
                BridgeService.mSelf.refreshAllCamera();
                LuUtil.gotoActivity(m_context, MainActivity.class, bundle);
                LoginActivity.this.showToast(R.string.login_is_ap);
            } else if (result == 200) {
                LuDefaultSetting.setLoginState(m_context,1);
                BridgeService.mSelf.updateServerRegion();
                Bundle bundle = new Bundle();
                Log.d("LoginActivity", "mPushDevid: " + LoginActivity.this.mPushDevid);
                if (LoginActivity.this.mPushDevid != null)
                    bundle.putString("devid", LoginActivity.this.mPushDevid);
                LuUtil.gotoActivity(m_context, MainActivity.class, bundle);
            } else {
                MessageDialog.showCustomMessageOKNoTitle(LoginActivity.this, BridgeService.mSelf.errorStr);
            }

        }
    }

    /**
     * Plain holder for one saved account, matching one object in the "UserList" JSON array.
     */
    static class UsrAndPwdPair {
        public String usr;
        public String pwd;

        UsrAndPwdPair() {
        }
    }
}
