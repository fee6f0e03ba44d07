package com.vallavo.p2pclient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallavo.p2pclient.Playback.LuRemoteFilesActivity;
import com.vallavo.p2pclient.Playback.LuRulerPlaybackActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import object.p2pipcam.utils.LiveStreamVideoView;
import object.p2pipcam.utils.LuUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SD-card playback on the timeline (LuRulerPlaybackActivity) and the card's files (LuRemoteFilesActivity). */
public class PlaybackJobsTest extends MediaJobTest {
    private ActivityController<LuRulerPlaybackActivity> controller;

    /** The playback screen as the device list's playback button opens it, once it plays. */
    private LuRulerPlaybackActivity playback() throws Exception {
        devices(GARDEN);
        controller = launch(LuRulerPlaybackActivity.class, new Intent(app(), LuRulerPlaybackActivity.class).putExtra("cameraid", GARDEN));
        return playing(controller.get());
    }

    private static LuRulerPlaybackActivity playing(LuRulerPlaybackActivity a) throws Exception {
        waitFor("playing", 20000, () -> a.findViewById(R.id.status_view).getVisibility() == View.GONE);
        LiveStreamVideoView video = a.findViewById(R.id.display_video_view);
        waitFor("the picture", 10000, () -> video.getBitmapFromKeyFrame(false) != null);
        return a;
    }

    /** The previous day, as its button shows it. */
    private static String previousDay(Activity a) throws Exception {
        ArrayList<View> button = new ArrayList<>();
        root(a).findViewsWithText(button, a.getString(R.string.lay_prev_day), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        click(button.get(0));
        return ((TextView) ((ViewGroup) a.findViewById(R.id.btn_calendar)).getChildAt(0)).getText().toString();
    }

    private static int rulerSecond(Activity a) {
        String[] t = text(root(a), R.id.ruler_time_tv).split(":");
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    /** The system turns the screen as the activity asked. */
    private LuRulerPlaybackActivity turn(boolean landscape) {
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        controller.configurationChange(app().getResources().getConfiguration());
        idle();
        return controller.get();
    }

    @Test
    public void chosenDayAndTimePlayFromThatSecondAndDraggingPauses() throws Exception {
        LuRulerPlaybackActivity a = playback();
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - 86400000L));
        assertEquals(yesterday, previousDay(a));
        playing(a);

        View ruler = a.findViewById(R.id.record_rulerview);
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 75, 10, 0));
        idle();
        // While the ruler is dragged playback waits, and the screen tells the direction.
        assertEquals(a.getString(R.string.lu_playback_forward), text(root(a), R.id.playback_status_tv));
        assertTrue(shown(a, R.id.status_view));
        int chosen = rulerSecond(a);
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 75, 10, 0));
        // The ruler follows the pictures' time: it moves on from the chosen second (not back to where it was).
        waitFor("pictures from " + chosen, 30000, () -> !shown(a, R.id.status_view) && rulerSecond(a) > chosen);
        assertTrue(rulerSecond(a) < chosen + 60);
        Start.show(a);
    }

    @Test
    public void fullScreenHidesTheToolsAndBackReturnsThemThenATapPauses() throws Exception {
        LuRulerPlaybackActivity a = playback();
        click(a.findViewById(R.id.btn_fullscreen));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        a = turn(true);
        for (int id : new int[]{R.id.ll_bottom, R.id.rl_calendar, R.id.ll_status, R.id.btn_fullscreen}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 && !a.mActionBar.isShown());
        a.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        a = playing(turn(false));
        assertTrue(shown(a, R.id.ll_bottom) && a.mActionBar.isShown());
        // Back in portrait a tap on the picture pauses it, another plays on.
        tap(a.findViewById(R.id.display_video_view));
        assertTrue(shown(a, R.id.display_pause_iv));
        tap(a.findViewById(R.id.display_video_view));
        assertTrue(!shown(a, R.id.display_pause_iv));
    }

    @Test
    public void snapshotOfThePlaybackGoesToThePhoneAlbum() throws Exception {
        LuRulerPlaybackActivity a = playback();
        ArrayList<View> button = new ArrayList<>();
        root(a).findViewsWithText(button, a.getString(R.string.lay_snapshot), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        click(button.get(0));
        assertEquals(a.getString(R.string.lianya_liveview_snapshot_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1920, jpegWidth(saved(LuUtil.getPicturePath())));
        assertEquals(1, BridgeService.mSelf.getPicCnt(GARDEN));
    }

    @Test
    public void recordOfThePlaybackGoesToThePhoneAlbum() throws Exception {
        LuRulerPlaybackActivity a = playback();
        click(a.findViewById(R.id.btn_record));
        assertTrue(a.findViewById(R.id.btn_record).isSelected());
        saved(LuUtil.getVideoPath());
        click(a.findViewById(R.id.btn_record));
        assertEquals(a.getString(R.string.lianya_liveview_record_video_finish), ShadowToast.getTextOfLatestToast());
        assertEquals(1, BridgeService.mSelf.getVideoCnt(GARDEN));
    }

    @Test
    public void browseTheCardsFilesOfADayAndDownloadTwo() throws Exception {
        LuRulerPlaybackActivity a = playback();
        String day = previousDay(a);
        click(a.mActionBar.findViewById(R.id.lu_action_bar_right_btn));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LuRemoteFilesActivity.class.getName(), next.getComponent().getClassName());
        LuRemoteFilesActivity files = launch(LuRemoteFilesActivity.class, next).get();
        RecyclerView list = files.findViewById(R.id.remote_files_list);
        waitFor("the day's files", 20000, () -> !shown(files, R.id.remote_files_state_tv));
        assertTrue(list.getAdapter().getItemCount() > 15);    // more than a page: a day's recording in files of 10 minutes
        assertEquals(day + " 00:10:00", text(list.getChildAt(1), R.id.file_time_tv));

        for (int i = 0; i < 2; i++) {
            assertEquals(files.getString(R.string.remote_files_download), text(list.getChildAt(i), R.id.file_state_tv));
            click(list.getChildAt(i));
        }
        assertNotEquals(files.getString(R.string.remote_files_download), text(list.getChildAt(1), R.id.file_state_tv));    // queued or under way
        String open = files.getString(R.string.remote_files_open);
        waitFor("both downloaded", 20000, () -> open.equals(text(list.getChildAt(0), R.id.file_state_tv)) && open.equals(text(list.getChildAt(1), R.id.file_state_tv)));
        long[] got = Files.walk(new File(LuUtil.getDownloadPath(), GARDEN).toPath()).filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).toArray();
        assertTrue(got.length == 2 && got[0] > 0 && got[1] > 0);
        click(list.getChildAt(0));
        Intent view = shadowOf(files).getNextStartedActivity();
        assertTrue(opened(view, view.getData()).read() >= 0);
        Start.show(files);
    }
}
