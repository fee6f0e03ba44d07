package com.vallavo.p2pclient;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavo.p2pclient.DisplayManager.LuDisplayView;
import com.vallavo.p2pclient.Login.LoginActivity;
import com.vallavo.p2pclient.Share.ShareJobsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import fenzhi.nativecaller.SimAccessory;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.camera.LuCameraShareManager;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LiveStreamVideoView;
import object.p2pipcam.utils.LuUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live view (CameraViewerActivity, with the extras the device list sends) and the USB accessory viewer, decoded by
 * the app's software-decode setting so that the pictures show. No PTZ test: no line of the program sends a PTZ
 * command.
 */
@Config(shadows = LiveJobsTest.AccessoryUsb.class)
public class LiveJobsTest extends MediaJobTest {

    @Test
    public void oneDeviceShowsEachOfItsInputsInItsOwnPane() throws Exception {
        devices(WAREHOUSE);
        CameraViewerActivity a = live(WAREHOUSE);
        for (int vi = 0; vi < 4; vi++) {
            assertEquals(vi, pane(a, vi).getBindingInfo().videoIndex);
            picture(pane(a, vi), 1920);
        }
        assertEquals("Warehouse", text(a.mActionBar, R.id.lu_action_bar_title));
        Start.show(a);
    }

    @Test
    public void multiScreenPlaysEachOnlineDevice() throws Exception {
        devices(GARDEN, OLD);
        CameraViewerActivity a = multi(GARDEN, OLD);
        picture(pane(a, 0), 1920);
        picture(pane(a, 1), 1280);
        for (int i = 2; i < 4; i++) {
            assertEquals(null, pane(a, i).getBindingInfo());
            assertTrue(pane(a, i).findViewById(R.id.connect_add_btn).isShown());
        }
    }

    @Test
    public void addCameraFillsTheEmptyPanesWithTheChosenOnlineCameras() throws Exception {
        devices(GARDEN, OLD, FARM);
        CameraViewerActivity a = multi(GARDEN);
        picture(pane(a, 0), 1920);
        click(pane(a, 1).findViewById(R.id.connect_add_btn));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(d).getView();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            offered.add(text(list.getChildAt(i), R.id.uuid_tv));
            list.performItemClick(list.getChildAt(i), i, i);
        }
        assertTrue(offered.size() == 2 && offered.containsAll(Arrays.asList(OLD, FARM)));
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        for (int i = 0; i < 2; i++) {
            assertEquals(offered.get(i), pane(a, i + 1).getDid());
            picture(pane(a, i + 1), offered.get(i).equals(OLD) ? 1280 : 1920);
        }
        picture(pane(a, 0), 1920);
        assertEquals(null, pane(a, 3).getDid());
    }

    @Test
    public void streamButtonSwitchesBetweenMainAndSubStream() throws Exception {
        devices(GARDEN);
        CameraViewerActivity a = live(GARDEN);
        picture(pane(a, 0), 1920);
        click(a.findViewById(R.id.stream_btn));
        assertEquals(a.getString(R.string.str_sub_stream), text(root(a), R.id.stream_btn));
        picture(pane(a, 0), 640);
    }

    @Test
    public void listenPlaysTheDeviceSoundUntilTurnedOff() throws Exception {
        devices(GARDEN);
        CameraViewerActivity a = live(GARDEN);
        Map<AudioTrack, int[]> played = speaker(0);
        Set<AudioTrack> others = new HashSet<>(played.keySet());
        click(a.findViewById(R.id.listen_btn));
        assertEquals(a.getString(R.string.doorbell_listen_open), text(root(a), R.id.listen_btn));
        AudioTrack[] mine = new AudioTrack[1];
        waitFor("the device's sound", 5000, () -> {
            for (Map.Entry<AudioTrack, int[]> e : played.entrySet()) {
                mine[0] = !others.contains(e.getKey()) && e.getValue()[1] > 8000 ? e.getKey() : mine[0];
            }
            return mine[0] != null;
        });
        click(a.findViewById(R.id.listen_btn));
        int heard = played.get(mine[0])[0];
        Thread.sleep(300);
        idle();
        assertEquals(heard, played.get(mine[0])[0]);
        assertEquals(a.getString(R.string.lay_listen), text(root(a), R.id.listen_btn));
    }

    @Test
    public void talkAsksForTheMicrophoneThenTheDeviceHearsThePhone() throws Exception {
        devices(OLD);
        CameraViewerActivity a = live(OLD);
        View talk = a.findViewById(R.id.talk_btn);
        microphone();
        touch(talk, MotionEvent.ACTION_DOWN);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        touch(talk, MotionEvent.ACTION_UP);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(talk, MotionEvent.ACTION_DOWN);
        assertEquals(a.getString(R.string.live_talking), text(root(a), R.id.talk_btn));
        Thread.sleep(600);
        touch(talk, MotionEvent.ACTION_UP);
        // The device's microphone hears what its speaker played.
        Map<AudioTrack, int[]> played = speaker(8000);
        click(a.findViewById(R.id.listen_btn));
        waitFor("the phone's voice from the device", 5000, () -> loud(played) > 1000);
    }

    @Test
    public void snapshotSavesThePictureToThePhoneAlbum() throws Exception {
        devices(GARDEN);
        CameraViewerActivity a = live(GARDEN);
        picture(pane(a, 0), 1920);
        click(a.findViewById(R.id.snap_btn));
        assertEquals(a.getString(R.string.lianya_liveview_snapshot_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1920, jpegWidth(saved(LuUtil.getPicturePath())));
        assertEquals(1, BridgeService.mSelf.getPicCnt(GARDEN));
    }

    @Test
    public void recordWritesTheStreamToThePhoneAlbum() throws Exception {
        devices(GARDEN);
        CameraViewerActivity a = live(GARDEN);
        picture(pane(a, 0), 1920);
        click(a.findViewById(R.id.record_btn));
        assertEquals(a.getString(R.string.ptz_takevideo_begin), ShadowToast.getTextOfLatestToast());
        assertTrue(pane(a, 0).findViewById(R.id.display_record_mark).isShown());
        saved(LuUtil.getVideoPath());
        click(a.findViewById(R.id.record_btn));
        assertEquals(a.getString(R.string.lianya_liveview_record_video_finish), ShadowToast.getTextOfLatestToast());
        assertEquals(1, BridgeService.mSelf.getVideoCnt(GARDEN));
    }

    @Test
    public void channelSwitchMovesTheDevicesVideoSwitch() throws Exception {
        devices(WAREHOUSE);
        CameraViewerActivity a = live(WAREHOUSE);
        waitFor("the video switch", 5000, () -> shown(a, R.id.mux_layout));
        String ch = a.getString(R.string.setting_channel);
        int next = Integer.parseInt(text(root(a), R.id.mux_state_tv).substring(ch.length())) % 4;
        click(a.findViewById(R.id.mux_btn));
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(ch + (next + 1), text(list.getAdapter().getView(next, null, list), R.id.ptz_setting_name));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(next);
        waitFor("the device's new position", 5000, () -> text(root(a), R.id.mux_state_tv).equals(ch + (next + 1)));
    }

    @Test
    public void stateOverlaysFollowTheChosenPanesDevice() throws Exception {
        devices(FARM, GARDEN, WAREHOUSE);
        CameraViewerActivity a = multi(FARM, GARDEN, WAREHOUSE);
        waitFor("battery and 4G", 5000, () -> shown(a, R.id.bat_cap_tv) && shown(a, R.id.mobile_signal_iv));
        assertTrue(shown(a, R.id.charging_iv) && !shown(a, R.id.wifi_signal_iv));
        tap(pane(a, 1).findViewById(R.id.display_video_view));
        assertTrue(shown(a, R.id.wifi_signal_iv) && shown(a, R.id.rec_status_tv));
        assertTrue(!shown(a, R.id.bat_cap_tv) && !shown(a, R.id.mobile_signal_iv));
        tap(pane(a, 2).findViewById(R.id.display_video_view));
        for (String temperature : new String[]{"24.0", "30.0", "23.5"}) {
            ArrayList<View> found = new ArrayList<>();
            a.findViewById(R.id.dev_component_layout).findViewsWithText(found, temperature, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(temperature, 1, found.size());
        }
    }

    @Test
    public void phoneCameraRowOpensTheCameraInTheLiveView() throws Exception {
        // A USB camera plugged in, use allowed, added as a device; the host's H.264 encoder.
        UsbDevice usb = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(usb, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(usb, "mClass", UsbConstants.USB_CLASS_VIDEO);
        shadowOf((UsbManager) app().getSystemService(android.content.Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        ShareJobsTest.h264Encoders(new AtomicInteger());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        String uvc = "LOCAL_UVC_CAMERA";
        MainActivity m = DeviceListJobsTest.local(uvc, "admin");
        DeviceListJobsTest.click(m, uvc, R.id.lu_dev_snapshot_iv);
        CameraViewerActivity a = launch(CameraViewerActivity.class, DeviceListJobsTest.started(m, CameraViewerActivity.class)).get();
        // The camera's encoded frames reach the pane (the host decodes no H.264, so no picture shows).
        waitFor("the camera's frames", 5000, () -> !pane(a, 0).findViewById(R.id.connect_progress).isShown());
        assertNotNull(LuCameraShareManager.shareInstance().isPreviewingLocalCameraExceptUID(null));
        leaveScreens();
        assertNull(LuCameraShareManager.shareInstance().isPreviewingLocalCameraExceptUID(null));
    }

    // ------------------------------------------------------------ USB accessory

    /** The USB link the host hands the app for the accessory: its end of a socket, the accessory holding the other. */
    static FileDescriptor usbLink;

    @Implements(UsbManager.class)
    public static class AccessoryUsb extends ShadowUsbManager {
        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            return new ParcelFileDescriptor(usbLink);
        }
    }

    @Test
    public void usbAccessoryShowsItsVideoAfterPermission() throws Exception {
        ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        SocketChannel phone = SocketChannel.open(server.getLocalAddress());
        SimAccessory.serve(server.accept());
        server.close();
        // Java hides a socket's descriptor; the host reads it as Android's USB stack would hand it over.
        java.lang.reflect.Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
        usbLink = (FileDescriptor) unsafe.getObject(phone, unsafe.objectFieldOffset(phone.getClass().getDeclaredField("fd")));

        UsbManager usb = (UsbManager) app().getSystemService(android.content.Context.USB_SERVICE);
        UsbAccessory accessory = new UsbAccessory("JKSX", "AOA", "video", "1", "", "JKSX-000001");
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        AoaVideoActivity a = launch(AoaVideoActivity.class, new Intent(app(), AoaVideoActivity.class)).get();
        // The user allows the app to use the accessory it asked for; the system answers the request.
        shadowOf(usb).grantPermission(accessory);
        waitFor("the accessory connected", 10000, () -> {
            boolean connected = "Connected".equals(text(root(a), R.id.status_tv));
            if (!connected) {
                app().sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            }
            return connected;
        });
        click(a.findViewById(R.id.start_btn));
        LiveStreamVideoView view = a.findViewById(R.id.show_video_view);
        waitFor("the accessory's picture", 15000, () -> view.getBitmapFromKeyFrame(false) != null);
        assertEquals(1280, view.getBitmapFromKeyFrame(false).getWidth());
        Start.show(a);
        leaveScreens();
        phone.close();
    }
}

/** What the live view, playback and doorbell tests share: the devices, their screens, the phone's speaker and microphone. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class MediaJobTest extends JobTest {
    static final String GARDEN = "SIMC-000101-CAMAA", OLD = "SIMC-000102-OLDFW", FARM = "SIMG-000301-MOBIA",
            WAREHOUSE = "SIMM-000401-MULTA", DOOR = "SIMD-000201-BELLA";
    /** Device, password and the name the user gives it. */
    static final List<String> DEVICES = Arrays.asList(GARDEN, "admin123", "Garden", OLD, "admin", "Old hallway",
            FARM, "lte4g2024", "Farm gate", WAREHOUSE, "multi4321", "Warehouse", DOOR, "door1234", "Front door");
    /** The screens a test opened: each is left as the user leaves it (back), then destroyed. */
    static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<>();

    @Before
    public void softwareDecode() {
        LuDefaultSetting.setNeedShowPrivacy(app(), false);
        LuDefaultSetting.setLoginRegion(app(), "China");
        BridgeService.mSelf.logout();
        BridgeService.mSelf.setDecodeMode(false);
    }

    @After
    public void leaveScreens() {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            Activity a = OPENED.get(i).get();
            if (!a.isFinishing() && !(a instanceof MainActivity) && !(a instanceof LoginActivity)) {
                a.onBackPressed();
            }
            OPENED.get(i).pause().stop().destroy();
        }
        OPENED.clear();
        idle();
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        OPENED.add(c);
        idle();
        return c;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Devices added on the phone without an account, as the add-device screen does, once online. */
    static void devices(String... dids) throws Exception {
        for (String did : dids) {
            int i = DEVICES.indexOf(did);
            BridgeService.mSelf.disConnectCamera(did);    // no state left from an earlier session
            BridgeService.mSelf.addCamera(DEVICES.get(i + 2), did, "admin", DEVICES.get(i + 1));
        }
        waitFor("devices online", 10000, () -> {
            for (String did : dids) {
                CameraParamsBean c = BridgeService.mSelf.getCamera(did);
                if (c.getStatus() != 2 || c.mIPCNetSysInfo.video_input == null) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The live view as a device-list row opens it: the device's inputs, 4 panes for 2 to 4 of them. */
    static CameraViewerActivity live(String did) {
        Intent it = new Intent(app(), CameraViewerActivity.class)
                .putStringArrayListExtra("didlist", new ArrayList<>(Collections.singletonList(did)))
                .putIntegerArrayListExtra("vilist", new ArrayList<>(Collections.singletonList(0)))
                .putExtra("playmode", BridgeService.mSelf.getCamera(did).mIPCNetSysInfo.video_input.length <= 1 ? 1 : 4)
                .putExtra("isAlarmPush", false);
        return launch(CameraViewerActivity.class, it).get();
    }

    /** The multi-screen as the device list's button opens it with these online devices. */
    static CameraViewerActivity multi(String... dids) {
        Intent it = new Intent(app(), CameraViewerActivity.class)
                .putStringArrayListExtra("didlist", new ArrayList<>(Arrays.asList(dids)))
                .putStringArrayListExtra("namelist", new ArrayList<>(Arrays.asList(dids)))
                .putIntegerArrayListExtra("stypelist", new ArrayList<>(Collections.nCopies(dids.length, 0)))
                .putExtra("playmode", 4);
        return launch(CameraViewerActivity.class, it).get();
    }

    static LuDisplayView pane(CameraViewerActivity a, int i) {
        ViewGroup grid = a.findViewById(R.id.display_layout);
        return (LuDisplayView) ((ViewGroup) grid.getChildAt(i / 2)).getChildAt(i % 2);
    }

    /** Waits for the pane's picture to be width pixels wide. */
    static void picture(LuDisplayView pane, int width) throws Exception {
        waitFor("a picture " + width + " wide", 15000, () -> pane.captureVideoBitmap() != null && pane.captureVideoBitmap().getWidth() == width);
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).isShown();
    }

    static void click(View v) {
        assertTrue(v.performClick());
        idle();
    }

    static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        idle();
    }

    /** A tap, reported once the double-tap time is over. */
    static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The 16-bit samples the phone plays from now on, per AudioTrack: {samples, samples louder than limit}. */
    static Map<AudioTrack, int[]> speaker(int limit) {
        Map<AudioTrack, int[]> played = new ConcurrentHashMap<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            int[] n = played.computeIfAbsent(track, t -> new int[2]);
            for (int i = 0; i + 1 < data.length; i += 2) {
                n[0]++;
                n[1] += Math.abs((short) ((data[i] & 255) | (data[i + 1] << 8))) > limit ? 1 : 0;
            }
        });
        return played;
    }

    static int loud(Map<AudioTrack, int[]> played) {
        int n = 0;
        for (int[] v : played.values()) {
            n += v[1];
        }
        return n;
    }

    /** The phone's microphone hears, in real time, a steady level far louder than the devices' own tones. */
    static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                try {
                    Thread.sleep(len / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = off; i + 1 < off + len; i += 2) {
                    b[i] = (byte) 0xE0;
                    b[i + 1] = (byte) 0x2E;
                }
                return len;
            }
        });
    }

    /** The one file of a folder named by the time it was taken (as the album names them), once it holds something. */
    static File saved(String dir) throws Exception {
        File[] file = new File[1];
        waitFor("a file in " + dir, 10000, () -> {
            File[] taken = new File(dir).listFiles((d, name) -> name.matches("\\d{4}-\\d\\d-\\d\\d_.*"));
            file[0] = taken.length == 1 && taken[0].length() > 0 ? taken[0] : null;
            return file[0] != null;
        });
        return file[0];
    }

    static int jpegWidth(File f) throws Exception {
        byte[] jpeg = Files.readAllBytes(f.toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
    }

}
