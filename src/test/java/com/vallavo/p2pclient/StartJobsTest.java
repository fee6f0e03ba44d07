package com.vallavo.p2pclient;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vallavo.p2pclient.Login.ForgetActivity;
import com.vallavo.p2pclient.Login.LoginActivity;
import com.vallavo.p2pclient.Login.LuUserInfoActivity;
import com.vallavo.p2pclient.Login.RegisterActivity;
import com.vallavo.p2pclient.More.PrivacyActivity;
import com.vallavo.p2pclient.fragment.DeviceFragmentPage;
import com.vallavo.p2pclient.fragment.LuLocalAlbumFragment;
import com.vallavo.p2pclient.fragment.MoreFragment;
import com.vallavo.p2pclient.fragment.NoticeFragmentPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.PrefUtils;
import stubserver.AccountServerStub;
import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs from the start: log in (or not) and reach the main screen. Native graphics: the list decodes RGB 565 snapshots. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest extends JobTest {

    /** Connection states outlive a test: each starts with these devices unconnected. */
    private static final String[] DIDS = {"SIMC-000101-CAMAA", "SIMD-000201-BELLA", "SIMC-000102-OLDFW", "SIMX-000000-NODEV", "SIMC-000103-APMOD"};

    @Before
    public void loggedOut() {
        BridgeService.mSelf.logout();
        for (String did : DIDS) {
            BridgeService.mSelf.disConnectCamera(did);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A returning user: privacy accepted and a region chosen. */
    private static void returningUser() {
        LuDefaultSetting.setNeedShowPrivacy(app(), false);
        LuDefaultSetting.setLoginRegion(app(), "China");
    }

    private static ServerState.Account account(String passport, String password) {
        ServerState.Account a = new ServerState.Account();
        a.uid = 20000 + AccountServerStub.state.accounts.size();
        a.passport = passport;
        a.password = RegisterActivity.md5(password);
        AccountServerStub.state.accounts.put(passport, a);
        return a;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(View v) {
        assertTrue(v.performClick());
        idle();
    }

    /** Opens the screen the activity started last. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** The texts of the dialog shown last. */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static void waitStarted(Activity a) throws Exception {
        waitFor("the next screen", 10000, () -> shadowOf(a).peekNextStartedActivity() != null);
    }

    private static void clickItem(AdapterView<?> list, int position) {
        View row = list.getAdapter().getView(position, null, (ViewGroup) list);
        list.performItemClick(row, position, position);
        idle();
    }

    /** Each row of the device list as "name: state". */
    private static List<String> rows() {
        AdapterView<?> list = DeviceFragmentPage.mSelf.getView().findViewById(R.id.listviewCamera);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            out.add(((TextView) row.findViewById(R.id.lu_dev_name_tv)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.lu_dev_status_tv)).getText());
        }
        return out;
    }

    private static String str(int id) {
        return app().getString(id);
    }

    @Test
    public void startDecidesByTheSavedLoginState() throws Exception {
        LuDefaultSetting.setLoginRegion(app(), "China");
        account("ann@example.com", "ann-pass1");
        saveLogin("ann@example.com", "ann-pass1");
        LuDefaultSetting.setLoginState(app(), 1);
        // first run: the privacy policy comes before anything else
        LoginActivity first = open(LoginActivity.class, null);
        assertTrue(dialogText().contains(str(R.string.lu_privacy_dialog_key_privacy)));
        assertNull(shadowOf(first).peekNextStartedActivity());
        LuDefaultSetting.setNeedShowPrivacy(app(), false);
        // used without an account last time: this build waits on the login screen with the saved user
        LuDefaultSetting.setLoginState(app(), 2);
        LoginActivity local = open(LoginActivity.class, null);
        assertEquals("ann@example.com", ((EditText) local.findViewById(R.id.login_user)).getText().toString());
        assertNull(shadowOf(local).peekNextStartedActivity());
        // logged in last time: logs in again by itself
        LuDefaultSetting.setLoginState(app(), 1);
        LoginActivity again = open(LoginActivity.class, null);
        waitStarted(again);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ann@example.com", BridgeService.mSelf.getUsername());
    }

    @Test
    public void privacyPolicyAcceptedOnceOrRefusedToExit() {
        LuDefaultSetting.setLoginRegion(app(), "China");
        LoginActivity login = open(LoginActivity.class, null);
        Dialog privacy = ShadowDialog.getLatestDialog();
        click(privacy.findViewById(R.id.confirm_button));
        assertFalse(privacy.isShowing());
        assertFalse(LuDefaultSetting.isNeedShowPrivacy(app()));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        open(LoginActivity.class, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        LuDefaultSetting.setNeedShowPrivacy(app(), true);
        LoginActivity refusing = open(LoginActivity.class, null);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button));
        assertTrue(refusing.isFinishing());
        assertTrue(login.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(LuDefaultSetting.isNeedShowPrivacy(app()));
    }

    @Test
    public void privacyPolicyAndUserAgreementOpenFromThePrivacyNotice() {
        LoginActivity login = open(LoginActivity.class, null);
        TextView notice = ShadowDialog.getLatestDialog().findViewById(R.id.privacy_textview);
        Spanned text = (Spanned) notice.getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(2, links.length);
        String[] titles = {str(R.string.lu_privacy_dialog_key_service), str(R.string.lu_privacy_dialog_key_privacy)};
        String[] pages = {"http://www.oem-portal.example/nd.jsp?id=7", "http://www.oem-portal.example/nd.jsp?id=8"};
        for (int i = 0; i < 2; i++) {
            URLSpan link = links[i];
            assertEquals("《" + titles[i] + "》", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
            link.onClick(notice);
            PrivacyActivity page = next(login, PrivacyActivity.class);
            assertEquals(titles[i], ((TextView) page.findViewById(R.id.tv_camera_setting)).getText().toString());
            assertEquals(pages[i], shadowOf((WebView) page.findViewById(R.id.privacy_webview)).getLastLoadedUrl());
        }
    }

    @Test
    public void logInWithASavedAccountAndShownPassword() throws Exception {
        returningUser();
        account("ann@example.com", "ann-pass1");
        PrefUtils.setString(app(), "UserName", "bob@example.com");
        PrefUtils.setString(app(), "UserList", "[{usr:'bob@example.com',pwd:'bob-old'},{usr:'ann@example.com',pwd:'ann-pass1'}]");
        LoginActivity login = open(LoginActivity.class, null);
        EditText user = login.findViewById(R.id.login_user);
        EditText pwd = login.findViewById(R.id.login_password);
        assertEquals("bob@example.com", user.getText().toString());
        assertEquals("bob-old", pwd.getText().toString());

        click(login.findViewById(R.id.show_pwd_btn));
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(login.findViewById(R.id.show_pwd_btn));
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);

        click(login.findViewById(R.id.change_tv));
        PopupWindow picker = shadowOf(app()).getLatestPopupWindow();
        assertTrue(picker.isShowing());
        clickItem(picker.getContentView().findViewById(R.id.lu_combobox_lv), 1);
        assertFalse(picker.isShowing());
        assertEquals("ann@example.com", user.getText().toString());
        assertEquals("ann-pass1", pwd.getText().toString());

        click(login.findViewById(R.id.bt_login));
        waitStarted(login);
        next(login, MainActivity.class);
        assertTrue(BridgeService.mSelf.getUserStatus());
        assertEquals("ann@example.com", BridgeService.mSelf.getUsername());
        assertEquals(1, LuDefaultSetting.getLoginState(app()));
        // the account just used is saved last
        assertEquals("ann@example.com", new JSONArray(PrefUtils.getString(app(), "UserList", "")).getJSONObject(1).getString("usr"));
        assertEquals("ann@example.com", PrefUtils.getString(app(), "UserName", ""));
    }

    @Test
    public void loginRefusesWrongPasswordAndEmptyFields() throws Exception {
        returningUser();
        account("ann@example.com", "ann-pass1");
        LoginActivity login = open(LoginActivity.class, null);
        click(login.findViewById(R.id.bt_login));
        assertTrue(dialogText().contains(str(R.string.user_name_no_empty)));
        type(login, R.id.login_user, "ann@example.com");
        click(login.findViewById(R.id.bt_login));
        assertTrue(dialogText().contains(str(R.string.pwd_no_empty)));
        type(login, R.id.login_password, "wrong-pass");
        click(login.findViewById(R.id.bt_login));
        waitFor("the refusal", 10000, () -> dialogText().contains(str(R.string.account_login_error_pwd)));
        type(login, R.id.login_user, "nobody@example.com");
        click(login.findViewById(R.id.bt_login));
        waitFor("the refusal", 10000, () -> dialogText().contains(str(R.string.login_account_not_register)));
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(BridgeService.mSelf.getUserStatus());
    }

    @Test
    public void chooseTheServerRegion() throws Exception {
        LuDefaultSetting.setNeedShowPrivacy(app(), false);
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.login_user, "ann@example.com");
        type(login, R.id.login_password, "ann-pass1");
        // no region yet: logging in asks for one first
        click(login.findViewById(R.id.bt_login));
        assertTrue(dialogText().contains(str(R.string.select_region_title)));
        assertNull(shadowOf(login).peekNextStartedActivity());
        Dialog regions = ShadowDialog.getLatestDialog();
        clickItem(regions.findViewById(R.id.lu_choise_lv), 5);
        assertFalse(regions.isShowing());
        assertEquals("Europe", LuDefaultSetting.getLoginRegion(app()));
        assertEquals(str(R.string.global_location_europe), ((TextView) login.findViewById(R.id.set_country_code_btn)).getText().toString());
        assertEquals(str(R.string.input_email_tips), ((EditText) login.findViewById(R.id.login_user)).getHint().toString());
        assertEquals("http://api.europe.superipc.com", BridgeService.g_serverAddress);
        // and back through the region button
        click(login.findViewById(R.id.set_country_code_btn));
        clickItem(ShadowDialog.getLatestDialog().findViewById(R.id.lu_choise_lv), 0);
        assertEquals("China", LuDefaultSetting.getLoginRegion(app()));
        assertEquals("http://api.china.superipc.com", BridgeService.g_serverAddress);
    }

    @Test
    public void useWithoutAnAccountConnectsTheLocalDevices() throws Exception {
        returningUser();
        localDevice("Garden", "SIMC-000101-CAMAA", "admin123");
        localDevice("Old hallway", "SIMC-000102-OLDFW", "not-its-password");
        localDevice("Attic", "SIMX-000000-NODEV", "admin123");
        LoginActivity login = open(LoginActivity.class, null);
        click(login.findViewById(R.id.local_login_btn));
        next(login, MainActivity.class);
        assertEquals(2, LuDefaultSetting.getLoginState(app()));
        waitFor("the device states", 10000, () -> rows().containsAll(Arrays.asList("Garden: " + str(R.string.lu_status_online),
                "Old hallway: " + str(R.string.p2p_status_wrongpwd), "Attic: " + str(R.string.connecting))));
        // the unknown device never answers: a tap tries again, and 6 s later it shows offline
        AdapterView<?> list = DeviceFragmentPage.mSelf.getView().findViewById(R.id.listviewCamera);
        int attic = indexOf("Attic");
        click(list.getAdapter().getView(attic, null, (ViewGroup) list).findViewById(R.id.lu_dev_snapshot_iv));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        idle();
        assertEquals("Attic: " + str(R.string.lu_status_offline), rows().get(attic));
        // the title counts the online ones at each change
        assertEquals(str(R.string.device_list_title) + "(1/3)",
                ((TextView) DeviceFragmentPage.mSelf.getView().findViewById(R.id.title_textview)).getText().toString());
    }

    @Test
    public void accessPointModeWhenOnTheDeviceHotspot() throws Exception {
        returningUser();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 10, 100}));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        LoginActivity login = open(LoginActivity.class, null);
        click(login.findViewById(R.id.bt_login));
        waitStarted(login);
        MainActivity main = next(login, MainActivity.class);
        assertEquals(str(R.string.login_is_ap), ShadowToast.getTextOfLatestToast());
        assertTrue(BridgeService.mSelf.isAPMode);
        assertEquals(2, LuDefaultSetting.getLoginState(app()));
        waitFor("the hotspot's device", 10000, () -> rows().equals(Arrays.asList("SIMC-000103-APMOD: " + str(R.string.lu_status_online))));
        assertEquals(View.GONE, main.findViewById(R.id.imgAddDevice).getVisibility());
    }

    @Test
    public void registerAnAccountWithAVerificationCode() throws Exception {
        returningUser();
        LoginActivity login = open(LoginActivity.class, null);
        click(login.findViewById(R.id.bt_register));
        RegisterActivity reg = next(login, RegisterActivity.class);
        type(reg, R.id.reg_email, "cid@example.com");
        click(reg.findViewById(R.id.forget_send));
        waitFor("the code sent", 10000, () -> dialogText().contains(reg.getString(R.string.sxlink_login_get_email_identify_ok, "cid@example.com")));
        String code = AccountServerStub.state.lastCodeSentTo("cid@example.com");
        type(reg, R.id.reg_password, "cid-pass1");
        type(reg, R.id.verification_et, code + "9");
        click(reg.findViewById(R.id.register_btn));
        waitFor("the refusal", 10000, () -> dialogText().contains(str(R.string.account_login_identify_error)));
        assertFalse(AccountServerStub.state.accounts.containsKey("cid@example.com"));
        okAlert();
        type(reg, R.id.verification_et, code);
        click(reg.findViewById(R.id.register_btn));
        waitFor("the account", 10000, () -> dialogText().contains(str(R.string.register_success)));
        okAlert();
        assertTrue(reg.isFinishing());
        assertEquals(RegisterActivity.md5("cid-pass1"), AccountServerStub.state.accounts.get("cid@example.com").password);
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        returningUser();
        ServerState.Account ann = account("ann@example.com", "ann-old1");
        saveLogin("ann@example.com", "ann-old1");
        LoginActivity login = open(LoginActivity.class, null);
        click(login.findViewById(R.id.bt_forget));
        ForgetActivity forget = next(login, ForgetActivity.class);
        assertEquals("ann@example.com", ((EditText) forget.findViewById(R.id.forget_account_et)).getText().toString());
        click(forget.findViewById(R.id.forget_code_btn));
        waitFor("the code sent", 10000, () -> AccountServerStub.state.lastCodeSentTo("ann@example.com") != null);
        type(forget, R.id.forget_pwd_et, "ann-new1");
        type(forget, R.id.forget_code_et, AccountServerStub.state.lastCodeSentTo("ann@example.com"));
        click(forget.findViewById(R.id.forget_reset_btn));
        waitFor("the reset", 10000, () -> dialogText().contains(str(R.string.account_reset_succeed)));
        okAlert();
        assertTrue(forget.isFinishing());
        assertEquals(RegisterActivity.md5("ann-new1"), ann.password);
        assertEquals("ann-new1", new JSONArray(PrefUtils.getString(app(), "UserList", "")).getJSONObject(0).getString("pwd"));
    }

    @Test
    public void mainScreenHasFourTabs() {
        returningUser();
        MainActivity main = open(MainActivity.class, null);
        TabHost host = main.findViewById(android.R.id.tabhost);
        Class<?>[] pages = {DeviceFragmentPage.class, NoticeFragmentPage.class, LuLocalAlbumFragment.class, MoreFragment.class};
        int[] titles = {R.string.device_list, R.string.alarm_record_list, R.string.record_and_picture_list, R.string.main_more};
        List<TextView> tabs = new ArrayList<>();
        collect(host, R.id.tvTitle, tabs);
        assertEquals(4, tabs.size());
        for (int i = 0; i < 4; i++) {
            host.setCurrentTab(i);
            idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
            assertTrue(pages[i].isInstance(shown) && shown.isVisible());
            for (int t = 0; t < 4; t++) {
                assertEquals(str(titles[t]), tabs.get(t).getText().toString());
                assertEquals(main.getColor(t == i ? R.color.theamcolor : R.color.tabbar_normal_color), tabs.get(t).getCurrentTextColor());
            }
        }
        // catch log: the capture needs the phone's logcat program, which this host lacks
        assertTrue(main.findViewById(R.id.catch_log_btn).performClick());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("IOException"));
    }

    @Test
    public void exitOrKeepRunningInTheBackground() throws Exception {
        returningUser();
        MainActivity main = open(MainActivity.class, null);
        PrefUtils.setBoolean(main, "RunInBackgrnd", true);
        back(main);
        assertTrue(dialogText().contains(str(R.string.start_exit_confirm)));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());

        PrefUtils.setBoolean(main, "RunInBackgrnd", false);
        back(main);
        CompletableFuture<Integer> exit = new CompletableFuture<>();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit.complete(status);
                while (true) {
                    LockSupport.park();    // the app's exit thread stops here instead of ending the test run
                }
            }
        });
        try {
            click(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
            assertTrue(dialogText().contains(str(R.string.str_exiting)));
            assertEquals(0, (int) exit.get(10, TimeUnit.SECONDS));
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void logOutFromTheMoreTab() throws Exception {
        ServerState.Account ann = account("ann@example.com", "ann-pass1");
        bind(ann, "SIMC-000101-CAMAA", "Garden", "admin123");
        MainActivity main = loggedInMain("ann@example.com", "ann-pass1");
        waitFor("the device online", 10000, () -> LuDeviceStateCenter.getInstance().isOnlineForDevID("SIMC-000101-CAMAA"));
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        idle();
        TextView user = main.findViewById(R.id.account_textview);
        assertEquals("ann@example.com", user.getText().toString());
        click(user);
        Intent asked = shadowOf(main).peekNextStartedActivityForResult().intent;
        LuUserInfoActivity info = Robolectric.buildActivity(LuUserInfoActivity.class, asked).setup().get();
        clickItem(info.findViewById(R.id.listview), 4);
        okAlert();
        assertTrue(info.isFinishing());
        shadowOf(main).receiveResult(asked, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        idle();
        assertTrue(main.isFinishing());
        assertFalse(BridgeService.mSelf.getUserStatus());
        assertEquals(0, LuDefaultSetting.getLoginState(app()));
        assertEquals(-1, LuDeviceStateCenter.getInstance().stateForDevID("SIMC-000101-CAMAA"));
    }

    @Test
    public void accountInfoChangesThePasswordAndDeletesTheAccount() throws Exception {
        ServerState.Account ann = account("ann@example.com", "ann-pass1");
        saveLogin("ann@example.com", "ann-pass1");
        BridgeService.mSelf.loginServer("ann@example.com", "ann-pass1");
        LuUserInfoActivity info = open(LuUserInfoActivity.class, null);
        AdapterView<?> list = info.findViewById(R.id.listview);
        assertTrue(texts(list.getAdapter().getView(0, null, (ViewGroup) list)).contains("ann@example.com"));
        clickItem(list, 1);
        Dialog pwd = ShadowDialog.getLatestDialog();
        type(pwd, R.id.old_pwd_et, "ann-pass1");
        type(pwd, R.id.new_pwd_et, "ann-pass2");
        type(pwd, R.id.new_pwd_confirm_et, "ann-pass3");
        click(pwd.findViewById(R.id.ok));
        assertEquals(str(R.string.two_pwd_is_no_the_same), ShadowToast.getTextOfLatestToast());
        type(pwd, R.id.new_pwd_confirm_et, "ann-pass2");
        click(pwd.findViewById(R.id.ok));
        waitFor("the new password", 10000, () -> dialogText().contains(str(R.string.account_info_pwd_succeed)));
        okAlert();
        assertEquals(RegisterActivity.md5("ann-pass2"), ann.password);
        assertEquals("ann-pass2", new JSONArray(PrefUtils.getString(app(), "UserList", "")).getJSONObject(0).getString("pwd"));

        clickItem(list, 2);
        okAlert();
        Dialog confirm = ShadowDialog.getLatestDialog();
        type(confirm, R.id.new_pwd_confirm_et, "ann-pass2");
        click(confirm.findViewById(R.id.ok));
        waitFor("the account deleted", 10000, () -> dialogText().contains(str(R.string.account_info_delete_succeed)));
        okAlert();
        assertFalse(AccountServerStub.state.accounts.containsKey("ann@example.com"));
        assertTrue(info.isFinishing());
        assertEquals(222, shadowOf(info).getResultCode());
    }

    @Test
    public void syncLocalDevicesToTheAccount() throws Exception {
        ServerState.Account ann = account("ann@example.com", "ann-pass1");
        bind(ann, "SIMC-000101-CAMAA", "Garden", "admin123");
        localDevice("Garden", "SIMC-000101-CAMAA", "admin123");
        localDevice("Front door", "SIMD-000201-BELLA", "door1234");
        loggedInMain("ann@example.com", "ann-pass1");
        Dialog sync = ShadowDialog.getLatestDialog();
        String offer = texts(sync.getWindow().getDecorView());
        assertTrue(offer, offer.contains("Front door") && !offer.contains("Garden"));
        click(sync.findViewById(R.id.ok));
        waitFor("the device bound", 10000, () -> ann.devices.containsKey("SIMD-000201-BELLA"));
        assertEquals("door1234", ann.devices.get("SIMD-000201-BELLA").password);
        waitFor("both listed online", 10000, () -> rows().containsAll(Arrays.asList("Garden: " + str(R.string.lu_status_online),
                "Front door: " + str(R.string.lu_status_online))));
    }

    @Test
    public void accountDevicesListedWithTheirState() throws Exception {
        ServerState.Account ann = account("ann@example.com", "ann-pass1");
        bind(ann, "SIMC-000101-CAMAA", "Garden", "admin123");
        bind(ann, "SIMD-000201-BELLA", "Front door", "door1234");
        loggedInMain("ann@example.com", "ann-pass1");
        waitFor("both online", 10000, () -> rows().equals(Arrays.asList("Front door: " + str(R.string.lu_status_online),
                "Garden: " + str(R.string.lu_status_online))));
    }

    // ---------------------------------------------------------------- helpers

    private static void bind(ServerState.Account a, String did, String name, String pwd) {
        ServerState.Binding b = new ServerState.Binding();
        b.id = a.devices.size() + 1;
        b.name = name;
        b.password = pwd;
        a.devices.put(did, b);
    }

    private static void saveLogin(String user, String pwd) throws Exception {
        PrefUtils.setString(app(), "UserName", user);
        PrefUtils.setString(app(), "UserList", new JSONArray().put(new JSONObject().put("usr", user).put("pwd", pwd)).toString());
    }

    /** Logged in as the login screen leaves it (the account's devices connecting), then the main screen. */
    private static MainActivity loggedInMain(String user, String pwd) throws Exception {
        returningUser();
        saveLogin(user, pwd);
        LuDefaultSetting.setLoginState(app(), 1);
        assertEquals(200, BridgeService.mSelf.loginServer(user, pwd));
        return open(MainActivity.class, null);
    }

    /** A device kept on the phone (added while not logged in). */
    private static void localDevice(String name, String did, String pwd) {
        DatabaseUtil db = new DatabaseUtil(app()).open();
        db.createCamera(name, did, "admin", pwd);
        db.close();
        BridgeService.mSelf.getCameraListFromDB();
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static void okAlert() {
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static int indexOf(String name) {
        List<String> r = rows();
        for (int i = 0; i < r.size(); i++) {
            if (r.get(i).startsWith(name + ": ")) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed: " + r);
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> void collect(View v, int id, List<V> out) {
        if (v.getId() == id) {
            out.add((V) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }
}
