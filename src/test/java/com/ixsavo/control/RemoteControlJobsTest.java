package com.ixsavo.control;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.CameraViewerActivity;
import com.vallavo.p2pclient.JobTest;
import com.vallavo.p2pclient.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fenzhi.nativecaller.NativeCaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote control of the PC behind a KVM device: from the live view's button to what the PC gets.
 */
public class RemoteControlJobsTest extends JobTest {
    static final String KVM = "SIMK-000501-KVMPC";
    static final String RELEASE = "{\"Keyboard\":{\"Key\":[]}}";

    @Before
    public void localMode() {
        // These tests keep their devices on the phone; an earlier test may have logged in.
        if (BridgeService.mSelf.getUserStatus())
            BridgeService.mSelf.logout();
    }

    static CameraViewerActivity liveView(String did, String pwd) throws Exception {
        BridgeService.mSelf.addCameraWithoutServer("PC", did, "admin", pwd);
        waitFor("device online", 5000, () -> BridgeService.mSelf.getCamera(did).isOnline());
        Intent live = new Intent(RuntimeEnvironment.getApplication(), CameraViewerActivity.class)
                .putStringArrayListExtra("didlist", new ArrayList<>(Arrays.asList(did)))
                .putIntegerArrayListExtra("vilist", new ArrayList<>(Arrays.asList(0)))
                .putExtra("playmode", 1).putExtra("isAlarmPush", false);
        return open(CameraViewerActivity.class, live);
    }

    static void click(Activity a, int... ids) {
        for (int id : ids) {
            a.findViewById(id).performClick();
            idle();
        }
    }

    /** A one-finger gesture on the view: down at the first point, then moves, up at the last. */
    static void touch(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : (i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
        }
        idle();
    }

    /** What the PC got after the given count of earlier inputs, once the device has it all. */
    static List<String> pcInputAfter(int seen, int count) throws Exception {
        waitFor("input at the PC", 3000, () -> NativeCaller.remoteInput(KVM).size() >= seen + count);
        List<String> all = NativeCaller.remoteInput(KVM);
        return all.subList(seen, all.size());
    }

    @Test
    public void remoteControlFromLiveView() throws Exception {
        CameraViewerActivity viewer = liveView(KVM, "kvm12345");
        click(viewer, R.id.remote_ctrl_btn);
        Intent started = shadowOf(viewer).getNextStartedActivityForResult().intent;
        ActivityController<LuRemoteControlActivity> c = Robolectric.buildActivity(LuRemoteControlActivity.class, started).setup();
        LuRemoteControlActivity a = c.get();
        waitFor("the PC's screen", 5000, () -> a.findViewById(R.id.rl_load).getVisibility() == View.GONE);
        int seen = NativeCaller.remoteInput(KVM).size();

        // Keyboard: Ctrl held from the key menu, then C; shortcut Win+E; function key PgUp.
        click(a, R.id.iv_keyboard, R.id.tv_keyboard_ctrl, R.id.tv_key_c);
        click(a, R.id.tv_keyboard_shortcuts, R.id.tv_resourcemanager);
        click(a, R.id.iv_keyboard_function, R.id.tv_pgup);
        assertEquals(Arrays.asList("{\"Keyboard\":{\"Key\":[\"left-ctrl\",\"c\"]}}", RELEASE,
                "{\"Keyboard\":{\"Key\":[\"left-meta\",\"e\"]}}", RELEASE,
                "{\"Keyboard\":{\"Key\":[\"pageup\"]}}", RELEASE), pcInputAfter(seen, 6));
        seen += 6;

        // Mouse in pointer mode: drag the pointer onto the picture, then tap for a left click,
        // scaled from the 320x200 picture to the PC's 1920x1080.
        click(a, R.id.iv_keyboard_close, R.id.iv_menu, R.id.ll_pointer);
        View video = a.findViewById(R.id.display_manager);
        assertEquals(200, video.getHeight());
        touch(video, 100, 10, 160, 210, 160, 210);
        touch(video, 5, 5, 5, 5);
        assertEquals(Arrays.asList("{\"Mouse\":{\"x\":360,\"y\":351,\"wheel\":0,\"left\":1,\"right\":0,\"middle\":0}}"), pcInputAfter(seen, 1));

        // Snapshot of the PC's screen to the album.
        click(a, R.id.iv_screenshot);
        assertEquals(1, BridgeService.mSelf.getPicCnt(KVM));
        assertEquals(a.getString(R.string.ptz_takepic_ok), ShadowToast.getTextOfLatestToast());

        // Bit rate, help pages, recording.
        click(a, R.id.iv_menu, R.id.ll_network);
        waitFor("bit rate", 3000, () -> ((TextView) a.findViewById(R.id.tv_network_speed)).getText().toString().matches("[1-9][0-9]*\\.\\d\\d kb/s"));
        click(a, R.id.iv_menu, R.id.ll_help);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_help).getVisibility());
        click(a, R.id.rb_help_two);
        assertEquals(1, ((ViewPager) a.findViewById(R.id.vp_help)).getCurrentItem());
        click(a, R.id.tv_know);
        assertEquals(View.GONE, a.findViewById(R.id.rl_help).getVisibility());
        click(a, R.id.iv_record);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_record_info).getVisibility());
        Thread.sleep(300);
        click(a, R.id.iv_record);
        assertEquals(1, BridgeService.mSelf.getVideoCnt(KVM));

        // Turned sideways, the picture keeps 16:10 across the width.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        idle();
        LuRemoteControlActivity b = c.get();
        assertEquals(Arrays.asList(470, 293), Arrays.asList(b.findViewById(R.id.display_manager).getWidth(), b.findViewById(R.id.display_manager).getHeight()));

        // Back to the live view, which plays again.
        click(b, R.id.iv_menu, R.id.ll_finish);
        assertTrue(b.isFinishing());
        shadowOf(viewer).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertTrue(BridgeService.mSelf.getMediaStreamReciver() == viewer);
    }

    @Test
    public void remoteControlScreenIsRebuiltWithItsHelpPages() throws Exception {
        CameraViewerActivity viewer = liveView(KVM, "kvm12345");
        click(viewer, R.id.remote_ctrl_btn);
        ActivityController<LuRemoteControlActivity> c = Robolectric.buildActivity(LuRemoteControlActivity.class, shadowOf(viewer).getNextStartedActivityForResult().intent).setup();
        click(c.get(), R.id.iv_menu, R.id.ll_help);
        c.recreate();
        click(c.get(), R.id.iv_menu, R.id.ll_help);
        assertEquals(2, ((ViewPager) c.get().findViewById(R.id.vp_help)).getChildCount());
    }

    @Test
    public void remoteControlOnlyForKvmDevices() throws Exception {
        CameraViewerActivity viewer = liveView("SIMC-000102-OLDFW", "admin");
        assertEquals(View.GONE, viewer.findViewById(R.id.remote_ctrl_btn).getVisibility());
    }
}
