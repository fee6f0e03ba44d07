package com.vallavo.p2pclient;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import com.vallavo.p2pclient.AddDevice.*;
import com.zxing.activity.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.*;
import java.time.Duration;

import object.p2pipcam.adapter.SearchListAdapter;
import stubserver.AccountServerStub;
import stubserver.ServerState;

import static com.vallavo.p2pclient.DeviceListJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of adding a device, from the device list's "+" (AddDeviceSelectionActivity). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddDeviceJobsTest extends JobTest {
    static final String G4 = "SIMG-000301-MOBIA", AP = "SIMC-000103-APMOD";

    @Before
    public void fresh() {
        reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Opens the screen the activity started last. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return open(cls, started(from, cls));
    }

    /** The finished screen's result reaches the screen that started it. */
    static void result(Activity child, Activity parent) {
        assertTrue(child.getClass().getSimpleName() + " still open", child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static AddDeviceSelectionActivity selection(MainActivity m) {
        click(m.findViewById(R.id.imgAddDevice));
        return next(m, AddDeviceSelectionActivity.class);
    }

    /** Chooses a way on the hub and passes its power notice. */
    static AddDeviceNoticeSupplyPowerActivity way(AddDeviceSelectionActivity sel, int id) {
        click(sel.findViewById(id));
        AddDeviceNoticeSupplyPowerActivity power = next(sel, AddDeviceNoticeSupplyPowerActivity.class);
        click(power.findViewById(R.id.next_btn));
        return power;
    }

    static void save(AddDeviceActivity add, String did, String pwd) {
        type(add, R.id.adddev_did_et, did);
        type(add, R.id.adddev_pwd_et, pwd);
        click(add.findViewById(R.id.adddev_done_btn));
    }

    /** Position of a device in the search list, or -1. */
    static int found(ListView list, String did) {
        SearchListAdapter a = (SearchListAdapter) list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItemContent(i).uuid.equals(did)) {
                return i;
            }
        }
        return -1;
    }

    static void clickItem(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The Wi-Fi set-up screen: the SSID comes from the network the phone is on. */
    static AddDeviceByInputWiFiPasswdActivity wifiScreen(AddDeviceNoticeSupplyPowerActivity power) {
        AddDeviceByInputWiFiPasswdActivity w = next(power, AddDeviceByInputWiFiPasswdActivity.class);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("SimHome", text(w, R.id.wifi_ssid_et));
        return w;
    }

    @Test
    public void lanSearchAndAddFoundDevice() throws Exception {
        MainActivity m = local(MULTI, "multi4321");
        AddDeviceSelectionActivity sel = selection(m);
        final ListView list = (ListView) sel.findViewById(R.id.dev_listview);
        waitFor("devices on the LAN", 5000, () -> found(list, OLD) >= 0 && found(list, MULTI) >= 0 && found(list, CAM) >= 0);
        assertEquals(-1, found(list, G4));
        clickItem(list, found(list, MULTI));
        toastIs(R.string.device_exist);
        clickItem(list, found(list, OLD));
        waitFor("added", 5000, sel::isFinishing);
        toastIs(R.string.add_camera_succeed);
        assertEquals(OLD, shadowOf(sel).getResultIntent().getStringExtra("cameraid"));
        backToMain();
        assertEquals(2, rows(m));
        waitState(2, OLD, MULTI);
    }

    @Test
    public void addByScanningUidToAccount() throws Exception {
        MainActivity m = account("fay@example.com", MULTI, "multi4321");
        AddDeviceSelectionActivity sel = selection(m);
        click(sel.findViewById(R.id.add_device_by_scan_lay));
        AddDeviceActivity add = next(sel, AddDeviceActivity.class);
        click(add.findViewById(R.id.adddev_scan_btn));
        Intent scan = started(add, CaptureActivity.class);
        scan.putExtra("capture_picture", qrPicture(CAM).getPath());
        final CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        waitFor("UID read", 5000, capture::isFinishing);
        result(capture, add);
        assertEquals(CAM, text(add, R.id.adddev_did_et));
        type(add, R.id.adddev_name_et, "Garden gate");
        click(add.findViewById(R.id.adddev_done_btn));
        toastIs(R.string.pwd_no_empty);
        save(add, CAM, "admin123");
        waitFor("added", 5000, add::isFinishing);
        result(add, sel);
        assertTrue(sel.isFinishing());
        ServerState.Binding b = AccountServerStub.state.accounts.get("fay@example.com").devices.get(CAM);
        assertEquals("Garden gate", b.name);
        assertEquals("admin123", b.password);
        backToMain();
        assertEquals(2, rows(m));
        waitState(2, CAM);
    }

    @Test
    public void addWiredAnd4gDevices() throws Exception {
        MainActivity m = local(MULTI, "multi4321");
        int[] ways = {R.id.add_device_in_network_lay, R.id.add_4g_dev_lay};
        int[] titles = {R.string.config_net_type_wired_step1_title, R.string.config_net_type_4g_step1_title};
        String[][] devices = {{CAM, "admin123"}, {G4, "lte4g2024"}};
        for (int k = 0; k < ways.length; k++) {
            AddDeviceSelectionActivity sel = selection(m);
            AddDeviceNoticeSupplyPowerActivity power = way(sel, ways[k]);
            AddDeviceNoticeConnectedToNetworkActivity notice = next(power, AddDeviceNoticeConnectedToNetworkActivity.class);
            assertEquals(s(titles[k]), text(notice, R.id.title_textview));
            click(notice.findViewById(R.id.next_btn));
            AddDeviceActivity add = next(notice, AddDeviceActivity.class);
            if (k == 1) {
                save(add, MULTI, "multi4321");
                toastIs(R.string.device_exist);
            }
            save(add, devices[k][0], devices[k][1]);
            waitFor("added", 5000, add::isFinishing);
            result(add, notice);
            result(notice, power);
            result(power, sel);
            assertTrue(sel.isFinishing());
            backToMain();
        }
        assertEquals(3, rows(m));
        waitState(2, CAM, G4);
    }

    @Test
    public void wifiSetupThroughAccessPoint() throws Exception {
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("ap.device.port", String.valueOf(free.getLocalPort()));
        }
        System.setProperty("ap.device.host", "127.0.0.1");
        try {
            AddDeviceSelectionActivity sel = selection(local(MULTI, "multi4321"));
            AddDeviceByInputWiFiPasswdActivity w = wifiScreen(way(sel, R.id.add_device_and_config_wifi_by_ap_lay));
            type(w, R.id.pwd_et, "x");
            click(w.findViewById(R.id.next_btn));
            assertEquals(s(R.string.config_net_wifi_pwd_empty), text(dialog().getWindow().getDecorView(), R.id.dialog_message));
            click(dialog().findViewById(R.id.cancel));
            assertNull(shadowOf(w).getNextStartedActivity());
            type(w, R.id.pwd_et, "home-pass-1");
            click(w.findViewById(R.id.next_btn));
            AddDeviceAPGuideActivity guide = next(w, AddDeviceAPGuideActivity.class);
            // still on the home network: the phone must join the camera's own first
            click(guide.findViewById(R.id.next_btn));
            assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
            onWifi("IPC_APMOD");
            click(guide.findViewById(R.id.next_btn));
            final AddDeviceBindingActivity binding = next(guide, AddDeviceBindingActivity.class);
            waitFor("device bound", 10000, () -> shadowOf(binding).peekNextStartedActivity() != null);
            Intent done = started(binding, AddDeviceFailedActivity.class);
            assertTrue(done.getBooleanExtra("succeed", false));
            assertEquals(AP, done.getStringExtra("devid"));
            waitState(2, AP);
            assertEquals("127.0.0.1", lanAddress(AP));
        } finally {
            System.clearProperty("ap.device.host");
            System.clearProperty("ap.device.port");
            factoryReset(AP, "admin");
            assertEquals("192.168.10.1", lanAddress(AP));
        }
    }

    /** The device's report over UDP once it is on the network (AddDeviceQRCodeGuideActivity listens on 8601). */
    static void report(String did, String status) throws Exception {
        byte[] b = ("{\"SmLinkReport\":{\"DID\":\"" + did + "\",\"Status\":\"" + status + "\"}}").getBytes("UTF-8");
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 8601));
        }
    }

    @Test
    public void wifiSetupByQrCodeAndSoundWave() throws Exception {
        AddDeviceSelectionActivity sel = selection(local(MULTI, "multi4321"));
        AddDeviceNoticeSupplyPowerActivity power = way(sel, R.id.add_voice_qrcode_config_lay);
        AddDeviceByInputWiFiPasswdActivity w = wifiScreen(power);
        type(w, R.id.pwd_et, "home-pass-1");
        click(w.findViewById(R.id.next_btn));
        AddDeviceQRCodeGuideActivity tip = next(w, AddDeviceQRCodeGuideActivity.class);
        assertEquals(s(R.string.config_net_qrcode_tip), text(tip, R.id.title_textview));
        click(tip.findViewById(R.id.next_btn));
        AddDeviceQRCodeGuideActivity qr = next(tip, AddDeviceQRCodeGuideActivity.class);
        // "011", then the SSID and the password, each after its length in two hex digits
        ImageView code = (ImageView) qr.findViewById(R.id.qrcode_imageview);
        assertEquals("01107SimHome0bhome-pass-1", decode(((BitmapDrawable) code.getDrawable()).getBitmap()));
        click(qr.findViewById(R.id.next_btn));
        final AddDeviceBindingActivity binding = next(qr, AddDeviceBindingActivity.class);
        try {
            report(OLD, "Connecting");
            Thread.sleep(300);
            idle();
            assertNull(shadowOf(binding).peekNextStartedActivity());
            report(OLD, "IpOk");
            waitFor("device bound", 10000, () -> shadowOf(binding).peekNextStartedActivity() != null);
        } finally {
            qr.stopSmartlink();
        }
        AddDeviceFailedActivity done = next(binding, AddDeviceFailedActivity.class);
        assertEquals(s(R.string.add_device_succeed), text(done, R.id.tv_camera_setting));
        assertEquals(OLD, text(done, R.id.alias_textview));
        type(done, R.id.alias_textview, "Hall");
        click(done.findViewById(R.id.next_btn));
        waitFor("alias saved", 5000, done::isFinishing);
        Activity[] chain = {done, binding, qr, tip, w, power, sel};
        for (int i = 1; i < chain.length; i++) {
            result(chain[i - 1], chain[i]);
        }
        assertTrue(sel.isFinishing());
        assertEquals("Hall", cam(OLD).getName());
        waitState(2, OLD);
    }

    @Test
    public void qrCodeCountsNonAsciiNetworkNameInBytes() throws Exception {
        // "Caf\u00e9" is 4 characters but 5 bytes in UTF-8, the bytes the code carries
        AddDeviceQRCodeGuideActivity qr = open(AddDeviceQRCodeGuideActivity.class, new Intent(app(), AddDeviceQRCodeGuideActivity.class)
                .putExtra("add_device_action", R.id.add_voice_qrcode_config_lay).putExtra("showqrcode", true)
                .putExtra("cameraid", "Caf\u00e9").putExtra("camera_pwd", "home-pass-1"));
        try {
            String text = decode(((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode_imageview)).getDrawable()).getBitmap());
            assertTrue(text, text.startsWith("01105Caf"));
            assertTrue(text, text.endsWith("0bhome-pass-1"));
        } finally {
            qr.stopSmartlink();
        }
    }

    @Test
    public void addResultAndAlias() throws Exception {
        local(CAM, "admin123", MULTI, "multi4321");
        // as the binding screen shows a device it added (a typed alias: see the sound-wave job); no alias gets a default
        AddDeviceFailedActivity done = open(AddDeviceFailedActivity.class, new Intent(app(), AddDeviceFailedActivity.class)
                .putExtra("succeed", true).putExtra("devid", MULTI));
        type(done, R.id.alias_textview, " ");
        click(done.findViewById(R.id.next_btn));
        waitFor("alias saved", 5000, done::isFinishing);
        assertTrue(shadowOf(done).getResultIntent().getBooleanExtra("exit", false));
        BridgeService.mSelf.getCameraListFromDB();
        assertEquals("IPC_000401-MULTA", cam(MULTI).getName());
        assertEquals(CAM, cam(CAM).getName());
        AddDeviceFailedActivity failed = open(AddDeviceFailedActivity.class, new Intent(app(), AddDeviceFailedActivity.class)
                .putExtra("succeed", false));
        assertEquals(s(R.string.add_device_failed), text(failed, R.id.tv_camera_setting));
        assertEquals(View.GONE, failed.findViewById(R.id.alias_textview).getVisibility());
        click(failed.findViewById(R.id.next_btn));
        assertTrue(failed.isFinishing());
        assertEquals(201, shadowOf(failed).getResultCode());
    }
}
