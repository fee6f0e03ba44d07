package com.vallavo.p2pclient;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.AudioTrack;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavo.p2pclient.DisplayManager.LuDisplayView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.io.FileDescriptor;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import fenzhi.nativecaller.SimAccessory;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live view (CameraViewerActivity as the device list opens it) and the USB accessory viewer, with the app's
 * software decoding so that the pictures show. No PTZ test: no line of the program sends a PTZ command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LiveJobsTest.AccessoryUsb.class)
public class LiveJobsTest extends JobTest {
    static final String GARDEN = "SIMC-000101-CAMAA", OLD = "SIMC-000102-OLDFW", FARM = "SIMG-000301-MOBIA",
            WAREHOUSE = "SIMM-000401-MULTA", DOOR = "SIMD-000201-BELLA";
    /** Device, password and the name the user gives it. */
    static final List<String> DEVICES = Arrays.asList(GARDEN, "admin123", "Garden", OLD, "admin", "Old hallway",
            FARM, "lte4g2024", "Farm gate", WAREHOUSE, "multi4321", "Warehouse", DOOR, "door1234", "Front door");

    @Before
    public void softwareDecode() {
        LuDefaultSetting.setNeedShowPrivacy(app(), false);
        LuDefaultSetting.setLoginRegion(app(), "China");
        BridgeService.mSelf.logout();
        BridgeService.mSelf.setDecodeMode(false);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Devices added on the phone without an account, as the add-device screen does, once online. */
    static void devices(String... dids) throws Exception {
        for (String did : dids) {
            int i = DEVICES.indexOf(did);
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
        Intent it = new Intent(app(), CameraViewerActivity.class);
        it.putStringArrayListExtra("didlist", new ArrayList<>(Collections.singletonList(did)));
        it.putIntegerArrayListExtra("vilist", new ArrayList<>(Collections.singletonList(0)));
        it.putExtra("playmode", BridgeService.mSelf.getCamera(did).mIPCNetSysInfo.video_input.length <= 1 ? 1 : 4);
        it.putExtra("isAlarmPush", false);
        return open(CameraViewerActivity.class, it);
    }

    /** The multi-screen as the device list's button opens it with these online devices. */
    static CameraViewerActivity multi(String... dids) {
        Intent it = new Intent(app(), CameraViewerActivity.class);
        it.putStringArrayListExtra("didlist", new ArrayList<>(Arrays.asList(dids)));
        it.putStringArrayListExtra("namelist", new ArrayList<>(Arrays.asList(dids)));
        it.putIntegerArrayListExtra("stypelist", new ArrayList<>(Collections.nCopies(dids.length, 0)));
        it.putExtra("playmode", 4);
        return open(CameraViewerActivity.class, it);
    }

    static List<LuDisplayView> panes(View v) {
        List<LuDisplayView> out = new ArrayList<>();
        if (v instanceof LuDisplayView) {
            out.add((LuDisplayView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(panes(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    static LuDisplayView pane(CameraViewerActivity a, int i) {
        return panes(a.findViewById(R.id.display_layout)).get(i);
    }

    /** Waits for the pane's picture to be width pixels wide. */
    static Bitmap picture(LuDisplayView pane, int width) throws Exception {
        waitFor("a " + width + " wide picture", 15000, () -> pane.captureVideoBitmap() != null && pane.captureVideoBitmap().getWidth() == width);
        return pane.captureVideoBitmap();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
        idle();
    }

    static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        idle();
    }

    static void tap(LuDisplayView pane) {
        pane.findViewById(R.id.display_video_view).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    static String shown(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.isShown() && v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(shown(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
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

    /** The phone's microphone hears a steady level far louder than the devices' own tones, in real time. */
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
        Start.show(a);
    }

    @Test
    public void addCameraFillsTheEmptyPanesWithTheChosenOnlineCameras() throws Exception {
        devices(GARDEN, OLD, FARM);
        CameraViewerActivity a = multi(GARDEN);
        picture(pane(a, 0), 1920);
        click(pane(a, 1), R.id.connect_add_btn);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(d).getView();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            offered.add(text(list.getChildAt(i), R.id.uuid_tv));
            list.performItemClick(list.getChildAt(i), i, i);
        }
        assertEquals(2, offered.size());
        assertTrue(offered.containsAll(Arrays.asList(OLD, FARM)));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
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
        click(a.getWindow().getDecorView(), R.id.stream_btn);
        assertEquals(a.getString(R.string.str_sub_stream), text(a.getWindow().getDecorView(), R.id.stream_btn));
        picture(pane(a, 0), 640);
        click(a.getWindow().getDecorView(), R.id.stream_btn);
        picture(pane(a, 0), 1920);
    }

    @Test
    public void listenPlaysTheDeviceSoundUntilTurnedOff() throws Exception {
        devices(GARDEN);
        CameraViewerActivity a = live(GARDEN);
        Map<AudioTrack, int[]> played = speaker(0);
        Set<AudioTrack> others = new HashSet<>(played.keySet());
        click(a.getWindow().getDecorView(), R.id.listen_btn);
        assertEquals(a.getString(R.string.doorbell_listen_open), text(a.getWindow().getDecorView(), R.id.listen_btn));
        AudioTrack[] mine = new AudioTrack[1];
        waitFor("the device's sound", 5000, () -> {
            for (Map.Entry<AudioTrack, int[]> e : played.entrySet()) {
                if (!others.contains(e.getKey()) && e.getValue()[1] > 8000) {
                    mine[0] = e.getKey();
                }
            }
            return mine[0] != null;
        });
        click(a.getWindow().getDecorView(), R.id.listen_btn);
        int heard = played.get(mine[0])[0];
        Thread.sleep(300);
        idle();
        assertEquals(heard, played.get(mine[0])[0]);
        assertEquals(a.getString(R.string.live_listen), text(a.getWindow().getDecorView(), R.id.listen_btn));
    }

    @Test
    public void talkAsksForTheMicrophoneThenTheDeviceHearsThePhone() throws Exception {
        devices(OLD);
        CameraViewerActivity a = live(OLD);
        View talk = a.findViewById(R.id.talk_btn);
        microphone();
        touch(talk, MotionEvent.ACTION_DOWN);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(a.getString(R.string.live_talk), text(a.getWindow().getDecorView(), R.id.talk_btn));
        touch(talk, MotionEvent.ACTION_UP);

        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(talk, MotionEvent.ACTION_DOWN);
        assertEquals(a.getString(R.string.live_talking), text(a.getWindow().getDecorView(), R.id.talk_btn));
        Thread.sleep(600);
        touch(talk, MotionEvent.ACTION_UP);
        // The device's microphone hears what its speaker played.
        Map<AudioTrack, int[]> played = speaker(8000);
        click(a.getWindow().getDecorView(), R.id.listen_btn);
        waitFor("the phone's voice from the device", 5000, () -> loud(played) > 1000);
        click(a.getWindow().getDecorView(), R.id.listen_btn);
    }

    @Test
    public void snapshotSavesThePictureToThePhoneAlbum() throws Exception {
        devices(GARDEN);
        CameraViewerActivity a = live(GARDEN);
        picture(pane(a, 0), 1920);
        click(a.getWindow().getDecorView(), R.id.snap_btn);
        assertEquals(a.getString(R.string.lianya_liveview_snapshot_ok), ShadowToast.getTextOfLatestToast());
        File[] files = new File(LuUtil.getPicturePath()).listFiles();
        assertEquals(1, files.length);
        byte[] jpeg = java.nio.file.Files.readAllBytes(files[0].toPath());
        assertEquals(1920, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        assertEquals(1, BridgeService.mSelf.getPicCnt(GARDEN));
    }

    @Test
    public void recordWritesTheStreamToThePhoneAlbum() throws Exception {
        devices(GARDEN);
        CameraViewerActivity a = live(GARDEN);
        picture(pane(a, 0), 1920);
        click(a.getWindow().getDecorView(), R.id.record_btn);
        assertEquals(a.getString(R.string.ptz_takevideo_begin), ShadowToast.getTextOfLatestToast());
        assertTrue(pane(a, 0).findViewById(R.id.display_record_mark).isShown());
        Thread.sleep(1000);
        click(a.getWindow().getDecorView(), R.id.record_btn);
        assertEquals(a.getString(R.string.lianya_liveview_record_video_finish), ShadowToast.getTextOfLatestToast());
        File[] files = new File(LuUtil.getVideoPath()).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 0);
        assertEquals(1, BridgeService.mSelf.getVideoCnt(GARDEN));
    }

    @Test
    public void channelSwitchMovesTheDevicesVideoSwitch() throws Exception {
        devices(WAREHOUSE);
        CameraViewerActivity a = live(WAREHOUSE);
        View root = a.getWindow().getDecorView();
        waitFor("the video switch", 5000, () -> root.findViewById(R.id.mux_layout).isShown());
        String ch = a.getString(R.string.setting_channel);
        int now = Integer.parseInt(text(root, R.id.mux_state_tv).substring(ch.length()));
        click(root, R.id.mux_btn);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(4, list.getAdapter().getCount());
        int next = now % 4;
        assertEquals(ch + (next + 1), text(list.getAdapter().getView(next, null, list), R.id.ptz_setting_name));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(next);
        waitFor("the device's new position", 5000, () -> text(root, R.id.mux_state_tv).equals(ch + (next + 1)));
    }

    @Test
    public void stateOverlaysFollowTheChosenPanesDevice() throws Exception {
        devices(FARM, GARDEN, WAREHOUSE);
        CameraViewerActivity a = multi(FARM, GARDEN, WAREHOUSE);
        View root = a.getWindow().getDecorView();
        waitFor("battery and 4G", 5000, () -> root.findViewById(R.id.bat_cap_tv).isShown() && root.findViewById(R.id.mobile_signal_iv).isShown());
        assertTrue(root.findViewById(R.id.charging_iv).isShown());
        assertTrue(!root.findViewById(R.id.wifi_signal_iv).isShown());

        tap(pane(a, 1));
        assertTrue(root.findViewById(R.id.wifi_signal_iv).isShown());
        assertTrue(root.findViewById(R.id.rec_status_tv).isShown());
        assertTrue(!root.findViewById(R.id.bat_cap_tv).isShown() && !root.findViewById(R.id.mobile_signal_iv).isShown());

        tap(pane(a, 2));
        String texts = shown(root.findViewById(R.id.dev_component_layout));
        assertTrue(texts, texts.contains("24.0") && texts.contains("23.5") && texts.contains("46.5"));
        Start.show(a);
    }

    // ------------------------------------------------------------ USB accessory

    /** The USB link the host hands the app for the accessory: one end of a socket pair, the other end the accessory's. */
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
        // Java hides a socket's descriptor; the host side reads it as Android's USB stack would hand it over.
        java.lang.reflect.Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
        usbLink = (FileDescriptor) unsafe.getObject(phone, unsafe.objectFieldOffset(phone.getClass().getDeclaredField("fd")));

        UsbManager usb = (UsbManager) app().getSystemService(android.content.Context.USB_SERVICE);
        UsbAccessory accessory = new UsbAccessory("JKSX", "AOA", "video", "1", "", "JKSX-000001");
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        ActivityController<AoaVideoActivity> c = Robolectric.buildActivity(AoaVideoActivity.class).setup();
        AoaVideoActivity a = c.get();
        // The user allows the app to use the accessory.
        shadowOf(usb).grantPermission(accessory);
        Thread.sleep(300);
        app().sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertEquals("Connected", text(a.getWindow().getDecorView(), R.id.status_tv));
        click(a.getWindow().getDecorView(), R.id.start_btn);
        object.p2pipcam.utils.LiveStreamVideoView view = a.findViewById(R.id.show_video_view);
        waitFor("the accessory's picture", 15000, () -> view.getBitmapFromKeyFrame(false) != null);
        assertEquals(1280, view.getBitmapFromKeyFrame(false).getWidth());
        Start.show(a);
        c.pause().stop().destroy();
        phone.close();
    }
}
