package com.vallavo.p2pclient.Share;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vallavo.p2pclient.AddDevice.AddDeviceSelectionActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.CameraViewerActivity;
import com.vallavo.p2pclient.JobTest;
import com.vallavo.p2pclient.LuRequestStreamActivity;
import com.vallavo.p2pclient.MainActivity;
import com.vallavo.p2pclient.R;
import com.vallavo.push.LuBackgroundService;
import com.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.camera.LuCameraShareManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing the phone's devices and cameras under a share UID. The remote viewer is the app itself,
 * which reaches the phone's served device by that UID (the device stand-in's SimServer).
 */
public class ShareJobsTest extends JobTest {
    static final String UID = "PHNE-000777-SHARE";
    static final String GARDEN = "SIMC-000101-CAMAA";

    @Before
    public void noMainScreen() {
        // No main screen is open in these tests; an earlier test may have left its flag set.
        MainActivity.g_didInitMainActivity = false;
        // The devices are kept on the phone; an earlier test may have logged in.
        if (BridgeService.mSelf.getUserStatus())
            BridgeService.mSelf.logout();
    }

    @After
    public void stopSharing() {
        LuCameraShareManager m = LuCameraShareManager.shareInstance();
        m.setShareDeviceList(new ArrayList<String>());
        m.updateShareInfo(null, null);
        m.setRequestStreamNotice(true);
        idle();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void click(Activity a, int... ids) {
        for (int id : ids) {
            a.findViewById(id).performClick();
            idle();
        }
    }

    /** The background service BridgeService asked for, started as the system would. */
    static void startBackgroundService() {
        Intent svc = shadowOf(app()).getNextStartedService();
        assertEquals(LuBackgroundService.class.getName(), svc.getComponent().getClassName());
        Robolectric.buildService(LuBackgroundService.class, svc).create().startCommand(0, 1);
    }

    static void online(String name, String did, String pwd) throws Exception {
        BridgeService.mSelf.addCameraWithoutServer(name, did, "admin", pwd);
        waitFor(did + " online", 5000, () -> BridgeService.mSelf.getCamera(did).isOnline());
    }

    /** Ticks exactly these devices in the share list, sets "ask before streaming", confirms. */
    static void share(boolean ask, String... dids) {
        LuSetShareChannelActivity a = open(LuSetShareChannelActivity.class, null);
        List<CameraParamsBean> cams = BridgeService.mSelf.getCameraList();
        List<String> shared = LuCameraShareManager.shareInstance().getShareDeviceList();
        for (int i = 0; i < cams.size(); i++)
            if (shared.contains(cams.get(i).did) != Arrays.asList(dids).contains(cams.get(i).did))
                shadowOf((ListView) a.findViewById(R.id.listview)).performItemClick(i);
        if (a.findViewById(R.id.btn_show_confirm).isSelected() != ask)
            click(a, R.id.ll_show_confirm);
        click(a, R.id.btn_confirm);
    }

    /** The live view of the phone's served device: the remote viewer's side. */
    static CameraViewerActivity viewShared(String pwd) throws Exception {
        online("My phone", UID, pwd);
        Intent live = new Intent(app(), CameraViewerActivity.class)
                .putStringArrayListExtra("didlist", new ArrayList<>(Arrays.asList(UID)))
                .putIntegerArrayListExtra("vilist", new ArrayList<>(Arrays.asList(0)))
                .putExtra("playmode", 1).putExtra("isAlarmPush", false);
        return open(CameraViewerActivity.class, live);
    }

    /** A QR code picture of the text, as the scanner's camera would see it. */
    static File qrPicture(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        File f = new File(app().getCacheDir(), "qr.png");
        ImageIO.write(img, "png", f);
        return f;
    }

    /** The host's H.264 encoder; lists the sizes it is configured with and counts the frames put in. */
    public static List<String> h264Encoders(final AtomicInteger frames) {
        final List<String> encoders = Collections.synchronizedList(new ArrayList<String>());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(8 << 20, 8 << 20, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                frames.incrementAndGet();
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                encoders.add(f.getInteger(MediaFormat.KEY_WIDTH) + "x" + f.getInteger(MediaFormat.KEY_HEIGHT));
            }
        }));
        return encoders;
    }

    @Test
    public void shareDeviceWithRemoteViewer() throws Exception {
        startBackgroundService();
        online("Garden", GARDEN, "admin123");

        // The UID scanned from its QR code, the password typed.
        ActivityController<LuShareLocalDeviceActivity> hc = Robolectric.buildActivity(LuShareLocalDeviceActivity.class).setup();
        LuShareLocalDeviceActivity home = hc.get();
        click(home, R.id.tv_set_uid);
        LuSetShareUIDActivity uidScreen = open(LuSetShareUIDActivity.class, shadowOf(home).getNextStartedActivity());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        click(uidScreen, R.id.btn_scan_qrcode);
        Intent scan = shadowOf(uidScreen).getNextStartedActivityForResult().intent;
        CaptureActivity scanner = open(CaptureActivity.class, new Intent(scan).putExtra("capture_picture", qrPicture(UID).getPath()));
        waitFor("QR code read", 3000, scanner::isFinishing);
        shadowOf(uidScreen).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        ((EditText) uidScreen.findViewById(R.id.et_pwd)).setText("share123");
        click(uidScreen, R.id.btn_confirm);
        assertTrue(uidScreen.isFinishing());
        hc.pause().resume();
        assertEquals("UID: " + UID, ((TextView) home.findViewById(R.id.tv_set_uid_state)).getText().toString());

        click(home, R.id.tv_set_share_device);
        assertEquals(LuSetShareChannelActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        share(true, GARDEN);
        hc.pause().resume();
        assertEquals("已选择 1 个需要共享的设备", ((TextView) home.findViewById(R.id.tv_set_share_device_state)).getText().toString());

        // The viewer asks for the stream; the phone asks its user first.
        CameraViewerActivity viewer = viewShared("share123");
        View spinner = viewer.findViewById(R.id.connect_progress);
        final Intent[] asked = new Intent[1];
        waitFor("stream request", 3000, () -> (asked[0] = shadowOf(app()).getNextStartedActivity()) != null);
        LuRequestStreamActivity ask = open(LuRequestStreamActivity.class, asked[0]);
        assertEquals("有新的用户请求连接设备：" + GARDEN, ((TextView) ask.findViewById(R.id.tv_message)).getText().toString());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        click(ask, R.id.btn_confirm);
        waitFor("the garden's picture at the viewer", 5000, () -> spinner.getVisibility() == View.GONE);
    }

    @Test
    public void phoneCameraAsSharedDevice() throws Exception {
        // The phone's back camera, and the host's H.264 encoder.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = Shadow.extract(back);
        sc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        sc.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        sc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080)).addOutputSize(new Size(1920, 1080)).build());
        shadowOf((CameraManager) app().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        final List<String> encoders = h264Encoders(new AtomicInteger());
        startBackgroundService();

        // The back camera added as a device, shared under a typed UID, no asking.
        ActivityController<AddDeviceSelectionActivity> ac = Robolectric.buildActivity(AddDeviceSelectionActivity.class).setup();
        click(ac.get(), R.id.add_device_from_local_lay);
        ShadowDialog.getLatestDialog().findViewById(R.id.add_face_back_cam_tv).performClick();
        waitFor("camera added", 3000, ac.get()::isFinishing);
        ac.pause().stop().destroy();
        assertEquals("Facing back", BridgeService.mSelf.getCamera("LOCAL_BACK_CAMERA").getName());
        LuSetShareUIDActivity uidScreen = open(LuSetShareUIDActivity.class, null);
        ((EditText) uidScreen.findViewById(R.id.et_uid)).setText(UID);
        ((EditText) uidScreen.findViewById(R.id.et_pwd)).setText("cam4321");
        click(uidScreen, R.id.btn_confirm);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        share(false, "LOCAL_BACK_CAMERA");

        // The viewer's stream opens the camera at once: it previews into a view over other apps,
        // and once the window system gives that view its surface, the camera feeds two encoders.
        viewShared("cam4321");
        ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        final TextureView[] preview = new TextureView[1];
        waitFor("camera preview", 3000, () -> {
            for (View v : wm.getViews())
                if (v instanceof TextureView)
                    preview[0] = (TextureView) v;
            return preview[0] != null;
        });
        assertNull(shadowOf(app()).getNextStartedActivity());
        preview[0].getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1, 1);
        waitFor("encoders", 5000, () -> encoders.size() == 2);
        assertEquals(Arrays.asList("1920x1080", "640x360"), encoders);
    }
    @Test
    public void usbCameraAsSharedDevice() throws Exception {
        // A USB video-class camera plugged into the phone, use allowed; the host's H.264 encoder.
        UsbDevice usb = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(usb, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(usb, "mClass", UsbConstants.USB_CLASS_VIDEO);
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        AtomicInteger frames = new AtomicInteger();
        List<String> encoders = h264Encoders(frames);
        startBackgroundService();

        // Added from the local-camera dialog's USB row, shared under a typed UID, no asking.
        ActivityController<AddDeviceSelectionActivity> ac = Robolectric.buildActivity(AddDeviceSelectionActivity.class).setup();
        click(ac.get(), R.id.add_device_from_local_lay);
        ShadowDialog.getLatestDialog().findViewById(R.id.add_uvc_cam_tv).performClick();
        waitFor("camera added", 3000, ac.get()::isFinishing);
        ac.pause().stop().destroy();
        assertEquals("UVC Camera", BridgeService.mSelf.getCamera("LOCAL_UVC_CAMERA").getName());
        LuSetShareUIDActivity uidScreen = open(LuSetShareUIDActivity.class, null);
        ((EditText) uidScreen.findViewById(R.id.et_uid)).setText(UID);
        ((EditText) uidScreen.findViewById(R.id.et_pwd)).setText("usb4321");
        click(uidScreen, R.id.btn_confirm);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        share(false, "LOCAL_UVC_CAMERA");

        // The viewer's stream opens the USB camera (attached, permitted, connected, opened) at its
        // 1920x1080 size, and its frames go into both encoders.
        viewShared("usb4321");
        waitFor("encoders", 5000, () -> encoders.size() == 2);
        assertEquals(Arrays.asList("1920x1080", "640x360"), encoders);
        waitFor("frames encoded", 5000, () -> frames.get() >= 10);
    }
}
