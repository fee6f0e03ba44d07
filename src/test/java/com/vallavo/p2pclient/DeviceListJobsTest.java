package com.vallavo.p2pclient;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.*;
import android.net.wifi.*;
import android.view.*;
import android.widget.*;

import com.google.zxing.*;
import com.google.zxing.common.*;
import com.google.zxing.qrcode.*;
import com.vallavo.p2pclient.Login.RegisterActivity;
import com.vallavo.p2pclient.Playback.LuRulerPlaybackActivity;
import com.vallavo.p2pclient.Setting.*;
import com.vallavo.p2pclient.cloud.LuCloudActiveActivity;
import com.vallavo.p2pclient.fragment.DeviceFragmentPage;
import com.zxing.activity.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;

import fenzhi.nativecaller.NativeCaller;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.LuDefaultSetting;
import stubserver.AccountServerStub;
import stubserver.ServerState;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the device list's rows (DeviceFragmentPage through DeviceListAdapter), MainActivity's first tab. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceListJobsTest extends JobTest {
    static final String CAM = "SIMC-000101-CAMAA", MULTI = "SIMM-000401-MULTA", OLD = "SIMC-000102-OLDFW";
    /** A DID no device answers: it stays offline. */
    static final String GHOST = "SIMC-000999-GHOST", DOOR = "SIMD-000201-BELLA";
    static ActivityController<MainActivity> main;

    @Before
    public void fresh() {
        reset();
    }

    /** Logged out, no device connected, the phone on its home Wi-Fi. */
    static void reset() {
        BridgeService.mSelf.logout();
        for (String did : new String[]{CAM, MULTI, OLD, GHOST, DOOR, "SIMG-000301-MOBIA", "SIMC-000103-APMOD"}) {
            BridgeService.mSelf.disConnectCamera(did);
        }
        onWifi("SimHome");
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone is on this Wi-Fi network (2.4 GHz). */
    static void onWifi(String ssid) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
        ScanResult net = new ScanResult();
        net.SSID = ssid;
        net.frequency = 2437;
        shadowOf(wm).setScanResults(Arrays.asList(net));
    }

    /** Local use (no account), with these devices (did, password, ...) saved as the add screens save them. */
    static MainActivity local(String... didPwd) {
        LuDefaultSetting.setNeedShowPrivacy(app(), false);
        LuDefaultSetting.setLoginRegion(app(), "China");
        for (int i = 0; i < didPwd.length; i += 2) {
            BridgeService.mSelf.addCamera(didPwd[i], didPwd[i], "admin", didPwd[i + 1]);
        }
        LuDefaultSetting.setLoginState(app(), 2);
        return openMain();
    }

    /** An account with these devices bound, logged in as LoginActivity's task does it. */
    static MainActivity account(String user, String... didPwd) {
        ServerState.Account a = new ServerState.Account();
        a.uid = 30000 + AccountServerStub.state.accounts.size();
        a.passport = user;
        a.password = RegisterActivity.md5("pass1234");
        for (int i = 0; i < didPwd.length; i += 2) {
            ServerState.Binding b = new ServerState.Binding();
            b.id = i + 1;
            b.name = didPwd[i];
            b.password = didPwd[i + 1];
            a.devices.put(didPwd[i], b);
        }
        AccountServerStub.state.accounts.put(user, a);
        LuDefaultSetting.setNeedShowPrivacy(app(), false);
        LuDefaultSetting.setLoginRegion(app(), "China");
        BridgeService.mSelf.updateServerAddress(app());
        assertEquals(200, BridgeService.mSelf.loginServer(user, "pass1234"));
        LuDefaultSetting.setLoginState(app(), 1);
        return openMain();
    }

    static MainActivity openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    /** The user comes back to the main screen from the screens above it. */
    static void backToMain() {
        main.pause().stop().restart().start().resume();
        idle();
    }

    static CameraParamsBean cam(String did) {
        return BridgeService.mSelf.getCamera(did);
    }

    static void waitState(final int state, final String... dids) throws Exception {
        waitFor(Arrays.toString(dids) + " in state " + state, 8000, () -> {
            for (String did : dids) {
                if (cam(did) == null || cam(did).getStatus() != state) {
                    return false;
                }
            }
            return true;
        });
    }

    static View row(MainActivity m, String did) {
        ListView lv = (ListView) m.findViewById(R.id.listviewCamera);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((CameraParamsBean) lv.getAdapter().getItem(i)).getDid().equals(did)) {
                return lv.getAdapter().getView(i, null, lv);
            }
        }
        throw new AssertionError(did + " not in the list");
    }

    static int rows(MainActivity m) {
        return ((ListView) m.findViewById(R.id.listviewCamera)).getAdapter().getCount();
    }

    static void click(View v) {
        assertTrue(v.performClick());
        idle();
    }

    static void click(MainActivity m, String did, int id) {
        click(row(m, did).findViewById(id));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static Intent started(Activity a, Class<?> cls) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    static String toast() {
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? null : t.toString();
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d != null && d.isShowing());
        return shadowOf(d).getMessage().toString();
    }

    static void alertIs(int id) {
        assertEquals(s(id), alert());
    }

    static void toastIs(int id) {
        assertEquals(s(id), toast());
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static String s(int id) {
        return app().getString(id);
    }

    /** The text in a QR code picture. */
    static String decode(Bitmap b) throws Exception {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /** A picture of a QR code holding text, as the phone's camera would see it. */
    static File qrPicture(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                b.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        File f = File.createTempFile("code", ".png");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Where the LAN search finds a device now (null: not found). */
    static String lanAddress(final String did) throws Exception {
        final String[] ip = {null};
        BridgeService.mSelf.startSearch((n, name, mac, id, addr, port, type) -> {
            if (id.equals(did)) {
                ip[0] = addr;
            }
        });
        for (int i = 0; i < 20 && ip[0] == null; i++) {
            Thread.sleep(50);
        }
        BridgeService.mSelf.stopSearch();
        return ip[0];
    }

    /** Puts a device back as delivered (settings, password, access point), as its reset button would, and waits for it. */
    static void factoryReset(String did, String pwd) throws Exception {
        NativeCaller.IPCNetStartIPCNetSession(did, pwd);
        Thread.sleep(500);
        NativeCaller.IPCNetSendJsonCmd(did, 1092, "{}");
        Thread.sleep(200);
        waitFor(did + " back", 10000, () -> lanAddress(did) != null);
    }

    /** The motion alarm switch as the device itself now has it (asked afresh; the app keeps the answer). */
    static boolean deviceArmed(String did) throws Exception {
        final CameraParamsBean cpb = cam(did);
        cpb.mMotionAlarmJson = null;
        NativeCaller.IPCNetSendJsonCmd(did, 1068, "{\"Type\":\"md\"}");
        waitFor("motion alarm settings of " + did, 5000, () -> cpb.mMotionAlarmJson != null);
        JSONStructProtocal.IPCNetMdAlarmCfg_st cfg = new JSONStructProtocal().new IPCNetMdAlarmCfg_st();
        cfg.parseJSON(cpb.mMotionAlarmJson);
        return cfg.Enable;
    }

    @Test
    public void rowsShowTheSnapshotsTakenAtLogin() throws Exception {
        MainActivity m = local();
        // added from the main screen; each device sends its snapshot when it logs in
        BridgeService.mSelf.addCamera(CAM, CAM, "admin", "admin123");
        BridgeService.mSelf.addCamera(DOOR, DOOR, "admin", "door1234");
        backToMain();
        for (String did : new String[]{CAM, DOOR}) {
            String saved = new File(app().getExternalFilesDir("ipcam/pic"), did + ".jpg").getPath();
            waitFor("the snapshot of " + did + " in its row", 10000, () -> {
                Drawable d = ((ImageView) row(m, did).findViewById(R.id.lu_dev_snapshot_iv)).getDrawable();
                if (!new File(saved).exists() || !(d instanceof BitmapDrawable)) {
                    return false;
                }
                Bitmap shown = ((BitmapDrawable) d).getBitmap();
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(saved, o);
                o.inJustDecodeBounds = false;
                o.inSampleSize = o.outWidth / shown.getWidth();
                return shown.sameAs(BitmapFactory.decodeFile(saved, o));
            });
        }
    }

    @Test
    public void openLiveViewFromRow() throws Exception {
        MainActivity m = local(CAM, "admin123", MULTI, "multi4321");
        waitState(2, CAM, MULTI);
        click(m, CAM, R.id.lu_dev_snapshot_iv);
        Intent i = started(m, CameraViewerActivity.class);
        assertEquals(Arrays.asList(CAM), i.getStringArrayListExtra("didlist"));
        assertEquals(Arrays.asList(0), i.getIntegerArrayListExtra("vilist"));
        assertEquals(1, i.getIntExtra("playmode", -1));
        // a second tap right after the first is dropped
        click(m, MULTI, R.id.lu_dev_snapshot_iv);
        assertNull(shadowOf(m).getNextStartedActivity());
        Thread.sleep(DeviceFragmentPage.MIN_CLICK_DELAY_TIME);
        click(m, MULTI, R.id.lu_dev_snapshot_iv);
        i = started(m, CameraViewerActivity.class);
        assertEquals(Arrays.asList(MULTI), i.getStringArrayListExtra("didlist"));
        assertEquals(4, i.getIntExtra("playmode", -1));
    }

    @Test
    public void multiScreenOfOnlineDevices() throws Exception {
        MainActivity m = local(CAM, "admin123", MULTI, "multi4321", GHOST, "admin1");
        waitState(2, CAM, MULTI);
        click(m.findViewById(R.id.ptz_multi_screen));
        Intent i = started(m, CameraViewerActivity.class);
        assertEquals(new HashSet<>(Arrays.asList(CAM, MULTI)), new HashSet<>(i.getStringArrayListExtra("didlist")));
        assertEquals(2, i.getStringArrayListExtra("namelist").size());
        assertEquals(4, i.getIntExtra("playmode", -1));
        // the network went away: nothing is online any more
        BridgeService.mSelf.disconnectAllCamera();
        click(m.findViewById(R.id.ptz_multi_screen));
        assertNull(shadowOf(m).getNextStartedActivity());
        alertIs(R.string.alert_no);
    }

    @Test
    public void fixWrongPasswordAndReconnect() throws Exception {
        MainActivity m = local(CAM, "admin321", MULTI, "multi4321");
        waitState(9, CAM);
        assertEquals(s(R.string.p2p_status_wrongpwd), text(row(m, CAM), R.id.lu_dev_status_tv));
        click(m, CAM, R.id.lu_dev_snapshot_iv);
        Dialog d = dialog();
        click(d.findViewById(R.id.ok));
        toastIs(R.string.new_pwd_confirm_hint);
        type(d, R.id.new_pwd_confirm_et, "admin123");
        click(d.findViewById(R.id.ok));
        waitState(2, CAM, MULTI);
        assertEquals(s(R.string.lu_status_online), text(row(m, CAM), R.id.lu_dev_status_tv));
        waitFor("saved password", 3000, () -> {
            BridgeService.mSelf.getCameraListFromDB();
            return "admin123".equals(cam(CAM).getPwd());
        });
    }

    @Test
    public void changeWeakDevicePassword() throws Exception {
        MainActivity m = local(OLD, "admin", CAM, "admin123");
        waitState(2, OLD, CAM);
        try {
            click(m, OLD, R.id.lu_dev_snapshot_iv);
            Dialog notice = dialog();
            assertEquals(s(R.string.str_pwd_too_short), text(notice.getWindow().getDecorView(), R.id.dialog_title));
            click(notice.findViewById(R.id.ok));
            Dialog d = dialog();
            type(d, R.id.old_pwd_et, "admin");
            for (String weak : new String[]{"abc12", "abcdefg"}) {
                type(d, R.id.new_pwd_et, weak);
                type(d, R.id.new_pwd_confirm_et, weak);
                click(d.findViewById(R.id.ok));
                toastIs(R.string.new_pwd_notice);
            }
            type(d, R.id.new_pwd_et, "abc123");
            type(d, R.id.new_pwd_confirm_et, "abc123");
            click(d.findViewById(R.id.ok));
            toastIs(R.string.setting_ok);
            assertFalse(d.isShowing());
            waitFor("saved password", 3000, () -> "abc123".equals(cam(OLD).getPwd()));
            // the device now takes the new password
            Thread.sleep(300);
            BridgeService.mSelf.disConnectCamera(OLD);
            BridgeService.mSelf.ConnectTo(cam(OLD));
            waitState(2, OLD);
        } finally {
            NativeCaller.IPCNetSendJsonCmd(OLD, 1022, "{\"UserInfo\":{\"Op\":\"Change\",\"Passwd\":\"admin\"}}");
            Thread.sleep(300);
        }
    }

    @Test
    public void rowSettingsPopup() throws Exception {
        MainActivity m = local(CAM, "admin123", GHOST, "admin1");
        waitState(2, CAM);
        int[] items = {R.id.modify_camera_layout, R.id.config_wifi_layout, R.id.more_camera_setting_layout};
        Class<?>[] screens = {SettingUserActivity.class, SettingWifiActivity.class, SettingActivity.class};
        for (int k = 0; k < items.length; k++) {
            click(m, CAM, R.id.lu_dev_more_btn);
            Dialog d = dialog();
            assertEquals(CAM, text(d.getWindow().getDecorView(), R.id.dialog_title));
            click(d.findViewById(items[k]));
            assertFalse(d.isShowing());
            assertEquals(CAM, started(m, screens[k]).getStringExtra("cameraid"));
        }
        click(m, CAM, R.id.lu_dev_setting_btn);
        assertEquals(CAM, started(m, SettingActivity.class).getStringExtra("cameraid"));
        // a device not connected yet cannot have its user settings changed
        click(m, GHOST, R.id.lu_dev_more_btn);
        click(dialog().findViewById(R.id.modify_camera_layout));
        toastIs(R.string.connecting);
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void shareByQrCodeOrCopyId() throws Exception {
        MainActivity m = local(CAM, "admin123", MULTI, "multi4321");
        for (String did : new String[]{CAM, MULTI}) {
            click(m, did, R.id.lu_dev_share_btn);
            Dialog d = dialog();
            assertEquals(did, text(d.getWindow().getDecorView(), R.id.dialog_title));
            assertEquals(did, decode(((BitmapDrawable) d.findViewById(R.id.qrcode_img).getBackground()).getBitmap()));
            click(d.findViewById(R.id.copy_id_btn));
            assertEquals(did, ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
            toastIs(R.string.str_copy_done);
            click(d.findViewById(R.id.share_qrcode_btn));
            Intent share = shadowOf(m).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
            ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            assertEquals(did + ".jpg", uris.get(0).getLastPathSegment());
            assertEquals(did, decode(BitmapFactory.decodeStream(opened(share, uris.get(0)))));
            click(d.findViewById(R.id.ok));
            assertFalse(d.isShowing());
        }
    }

    /** Chooses delete in the row's popup and confirms it. */
    static void delete(MainActivity m, String did) {
        click(m, did, R.id.lu_dev_more_btn);
        click(dialog().findViewById(R.id.delete_camera_layout));
        assertEquals(s(R.string.del_alert), text(dialog().getWindow().getDecorView(), R.id.dialog_message));
        click(dialog().findViewById(R.id.ok));
    }

    @Test
    public void deleteLocalDevice() throws Exception {
        MainActivity m = local(CAM, "admin123", MULTI, "multi4321");
        delete(m, CAM);
        waitFor("deleted", 5000, () -> s(R.string.delete_camera_succeed).equals(toast()));
        assertEquals(1, rows(m));
        BridgeService.mSelf.getCameraListFromDB();
        assertNull(cam(CAM));
        assertNotNull(cam(MULTI));
    }

    @Test
    public void deleteDeviceOnAccount() throws Exception {
        MainActivity m = account("dora@example.com", CAM, "admin123", MULTI, "multi4321");
        ServerState.Account a = AccountServerStub.state.accounts.get("dora@example.com");
        assertEquals(2, rows(m));
        delete(m, CAM);
        waitFor("deleted", 5000, () -> s(R.string.delete_camera_succeed).equals(toast()));
        assertEquals(1, rows(m));
        assertEquals(new HashSet<>(Arrays.asList(MULTI)), a.devices.keySet());
        // unbound meanwhile from another phone: the server refuses, the row stays
        a.devices.remove(MULTI);
        delete(m, MULTI);
        waitFor("refused", 5000, () -> s(R.string.delete_camera_failed).equals(toast()));
        assertEquals(1, rows(m));
    }

    @Test
    public void oneKeyArmAndDisarm() throws Exception {
        MainActivity m = local(OLD, "admin", GHOST, "admin1");
        waitState(2, OLD);
        waitFor("alarm and record settings", 5000, () -> cam(OLD).mMotionAlarmJson != null && cam(OLD).mRecordCfgJson != null);
        click(m, GHOST, R.id.lu_dev_alarm_btn);
        toastIs(R.string.alerm_getparams_failed);
        assertEquals(s(R.string.lu_dev_alarm_off), text(row(m, OLD), R.id.lu_dev_alarm_btn));
        try {
            click(m, OLD, R.id.lu_dev_alarm_btn);
            toastIs(R.string.device_list_enable_alarm_ok);
            alertIs(R.string.device_list_enable_alarm_ok_need_login);
            answer(AlertDialog.BUTTON_NEGATIVE);
            assertTrue(deviceArmed(OLD));
            assertEquals(s(R.string.lu_dev_alarm_on), text(row(m, OLD), R.id.lu_dev_alarm_btn));
            click(m, OLD, R.id.lu_dev_alarm_btn);
            alertIs(R.string.device_list_disable_alarm);
            answer(AlertDialog.BUTTON_POSITIVE);
            toastIs(R.string.device_list_disable_alarm_ok);
            assertFalse(deviceArmed(OLD));
        } finally {
            factoryReset(OLD, "admin");
        }
    }

    @Test
    public void openSdCardPlayback() throws Exception {
        MainActivity m = local(CAM, "admin123", GHOST, "admin1");
        waitState(2, CAM);
        click(m, CAM, R.id.lu_dev_playback_btn);
        assertEquals(CAM, started(m, LuRulerPlaybackActivity.class).getStringExtra("cameraid"));
        click(m, GHOST, R.id.lu_dev_playback_btn);
        toastIs(R.string.remote_video_offline);
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void cloudServiceEntryIsNotSupported() throws Exception {
        MainActivity m = local(CAM, "admin123", MULTI, "multi4321");
        click(m, MULTI, R.id.lu_dev_cloud_btn);
        alertIs(R.string.cloud_not_support);
        assertEquals(MULTI, LuDefaultSetting.getLastDevFileOperateDevid(app()));
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void activateCloudServiceWithCardCode() throws Exception {
        MainActivity m = account("erin@example.com", CAM, "admin123", MULTI, "multi4321");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(m, CAM, R.id.lu_dev_cloud_active_btn);
        LuCloudActiveActivity active = open(LuCloudActiveActivity.class, started(m, LuCloudActiveActivity.class));
        ViewGroup page = (ViewGroup) active.findViewById(R.id.active_id_textview).getParent();
        click(page.getChildAt(page.getChildCount() - 1));
        Intent scan = started(active, CaptureActivity.class);
        assertTrue(scan.getBooleanExtra("isActiveCode", false));
        // what the phone's camera sees: the card's code
        scan.putExtra("capture_picture", qrPicture("CARD20240001").getPath());
        final CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        waitFor("code read", 5000, capture::isFinishing);
        shadowOf(active).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        idle();
        assertEquals("CARD20240001", text(active, R.id.active_id_textview));
        waitFor("answer", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        alertIs(R.string.cloud_doorbell_active_invalid);
        ServerState.Device dev = AccountServerStub.state.devices.get(CAM);
        assertTrue(dev == null || dev.cloudStorage == null);
    }
}
