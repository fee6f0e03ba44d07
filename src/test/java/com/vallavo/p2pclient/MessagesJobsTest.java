package com.vallavo.p2pclient;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;
import androidx.viewpager.widget.ViewPager;

import com.vallavo.p2pclient.Login.LoginActivity;
import com.vallavo.p2pclient.Login.RegisterActivity;
import com.vallavo.p2pclient.fragment.NoticeFragmentPage;
import com.vallavo.push.Notifications;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import fenzhi.nativecaller.NativeCaller;
import object.p2pipcam.adapter.AlarmLogAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.bean.AlarmLogBean;
import object.p2pipcam.utils.LuDefaultSetting;
import stubserver.AccountServerStub;
import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alarm messages tab (tab 1) and its picture viewer, for an account logged in through the program. */
public class MessagesJobsTest extends JobTest {
    static final String GARDEN = "SIMC-000101-CAMAA";
    static final String WAREHOUSE = "SIMM-000401-MULTA";

    /** An account with these devices (did, password pairs) on the server, logged in on the login screen. */
    static ActivityController<MainActivity> login(String user, String... didPwd) throws Exception {
        ServerState.Account a = new ServerState.Account();
        a.uid = 20001;
        a.passport = user;
        a.password = RegisterActivity.md5("pass1234");
        for (int i = 0; i < didPwd.length; i += 2) {
            ServerState.Binding b = new ServerState.Binding();
            b.id = 9000 + i;
            b.name = didPwd[i].substring(12);
            b.password = didPwd[i + 1];
            a.devices.put(didPwd[i], b);
        }
        AccountServerStub.state.accounts.put(user, a);
        Context ctx = RuntimeEnvironment.getApplication();
        LuDefaultSetting.setNeedShowPrivacy(ctx, false);
        LuDefaultSetting.setLoginRegion(ctx, "China");
        LoginActivity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.login_user)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText("pass1234");
        login.findViewById(R.id.bt_login).performClick();
        final Intent[] next = new Intent[1];
        waitFor("main screen", 10000, () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        idle();
        return c;
    }

    static void tab(MainActivity main, int index) {
        // Robolectric's TabHost keeps the indicators out of its TabWidget, so the tab is chosen as a tap on it does.
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        idle();
    }

    /** Taps the row of the latest (bubble) dialog's list whose cell id is id. */
    static void pick(String id) {
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.device_sel_lv);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((LuSettingItem) lv.getAdapter().getItem(i)).cellid.equals(id)) {
                lv.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + id);
    }

    static void okLatestAlert() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A finger dragged over the view by dy pixels. */
    static void drag(View v, float dy) {
        drag(v, dy, 0);
    }

    static void drag(View v, float dy, float dx) {
        long t = SystemClock.uptimeMillis();
        float y0 = dy >= 0 ? 10 : v.getHeight() - 10, x0 = dx >= 0 ? 10 : v.getWidth() - 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + dx * i / 10, y0 + dy * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x0 + dx, y0 + dy, 0));
        idle();
    }

    /** The times the message list shows, top to bottom. */
    static List<String> shown(MainActivity main) {
        List<String> out = new ArrayList<>();
        ListView lv = main.findViewById(R.id.listView1);
        if (lv.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                out.add(((AlarmLogAdapter) lv.getAdapter()).getItem(i).datetimeStr);
            }
        }
        return out;
    }

    static String utc(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(ms);
    }

    static void report(String did, String utcTime, String pic) {
        AccountServerStub.state.addReport(did, "md", utcTime, "8.0", pic);
    }

    @Test
    public void messageListByDeviceAndDate() throws Exception {
        report(GARDEN, "2024-03-01 02:00:00", "");
        report(GARDEN, "2024-03-01 03:00:00", "");
        report(GARDEN, "2024-03-01 17:00:00", "");
        report(WAREHOUSE, "2024-03-03 05:00:00", "");
        MainActivity main = login("ann@example.com", GARDEN, "admin123", WAREHOUSE, "multi4321").get();
        tab(main, 1);
        main.findViewById(R.id.filter_devid_layout).performClick();
        pick(GARDEN);
        waitFor("garden's messages", 5000, () -> shown(main).size() == 3);
        // Shown and filtered by the device's own time (UTC+8 here).
        assertEquals("[2024-03-02 01:00:00, 2024-03-01 11:00:00, 2024-03-01 10:00:00]", shown(main).toString());

        main.findViewById(R.id.filter_date_layout).performClick();
        pick("2024-03-01");
        waitFor("one day", 5000, () -> shown(main).size() == 2);
        assertEquals("2024-03-01", ((TextView) main.findViewById(R.id.filter_date_tv)).getText().toString());

        main.findViewById(R.id.filter_devid_layout).performClick();
        pick(WAREHOUSE);
        waitFor("warehouse's message", 5000, () -> shown(main).equals(Arrays.asList("2024-03-03 13:00:00")));
        assertEquals("MULTA", ((TextView) main.findViewById(R.id.filter_devid_tv)).getText().toString());
        assertEquals(main.getString(R.string.lu_album_filter_time_all), ((TextView) main.findViewById(R.id.filter_date_tv)).getText().toString());
    }

    @Test
    public void pullToRefreshAndLoadMore() throws Exception {
        long t0 = 1709251200000L;
        for (int i = 0; i < 130; i++) {
            report(GARDEN, utc(t0 + i * 60000L), "");
        }
        MainActivity main = login("bob@example.com", GARDEN, "admin123").get();
        tab(main, 1);
        waitFor("newest 100", 5000, () -> shown(main).size() == 100);
        report(GARDEN, utc(t0 + 200 * 60000L), "");
        drag(main.findViewById(R.id.refreshLayout), 600);
        waitFor("the new message on top", 5000, () -> shown(main).get(0).equals("2024-03-01 11:20:00"));

        ListView lv = main.findViewById(R.id.listView1);
        lv.setSelection(99);
        waitFor("list end", 2000, () -> !lv.canScrollVertically(1));
        drag(main.findViewById(R.id.refreshLayout), -600);
        waitFor("older messages", 5000, () -> shown(main).size() == 131);
        assertEquals("2024-03-01 08:00:00", shown(main).get(130));
    }

    @Test
    public void editSelectAndDeleteMessages() throws Exception {
        report(GARDEN, "2024-03-01 02:00:00", "");
        report(GARDEN, "2024-03-01 03:00:00", "");
        report(GARDEN, "2024-03-01 04:00:00", "");
        MainActivity main = login("cat@example.com", GARDEN, "admin123").get();
        tab(main, 1);
        ListView lv = main.findViewById(R.id.listView1);
        waitFor("3 rows", 5000, () -> lv.getChildCount() == 3);
        main.findViewById(R.id.lu_album_edit_btn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolview).getVisibility());
        waitFor("selection marks", 2000, () -> lv.getChildAt(0).findViewById(R.id.lu_alarm_select_iv).getVisibility() == View.VISIBLE);
        lv.getChildAt(0).performClick();
        lv.getChildAt(2).performClick();
        main.findViewById(R.id.lu_album_tool_delete_btn).performClick();
        okLatestAlert();
        waitFor("one left", 5000, () -> shown(main).equals(Arrays.asList("2024-03-01 11:00:00")));

        // The server still has them: a refresh brings the new message but not the deleted ones.
        report(GARDEN, "2024-03-01 05:00:00", "");
        drag(main.findViewById(R.id.refreshLayout), 600);
        waitFor("refresh", 5000, () -> shown(main).size() == 2);
        assertEquals(Arrays.asList("2024-03-01 13:00:00", "2024-03-01 11:00:00"), shown(main));

        main.findViewById(R.id.lu_album_select_all_btn).performClick();
        main.findViewById(R.id.lu_album_tool_delete_btn).performClick();
        okLatestAlert();
        waitFor("none left", 5000, () -> main.findViewById(R.id.no_log).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.toolview).getVisibility());
        assertEquals(main.getString(R.string.lu_album_edit), ((TextView) main.findViewById(R.id.lu_album_edit_btn)).getText().toString());
    }

    /** Alarms of the device (a second apart, so each has its own picture) reported to the server, newest last. */
    static void alarms(int n) throws Exception {
        waitFor("device online", 10000, () -> BridgeService.mSelf.getCamera(GARDEN) != null && BridgeService.mSelf.getCamera(GARDEN).isOnline());
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                Thread.sleep(1100);
            }
            String pic = NativeCaller.simulateAlarm(GARDEN);
            report(GARDEN, utc(System.currentTimeMillis()), pic);
        }
    }

    static AlarmLogBean row(MainActivity main, int i) {
        return ((AlarmLogAdapter) ((ListView) main.findViewById(R.id.listView1)).getAdapter()).getItem(i);
    }

    /** Taps a message whose picture is not on the phone yet: the device sends it and the row shows it. */
    static void download(MainActivity main, int i) throws Exception {
        ListView lv = main.findViewById(R.id.listView1);
        waitFor("row " + i, 5000, () -> lv.getChildCount() > i);
        lv.performItemClick(lv.getChildAt(i), i, i);
        waitFor("picture " + i, 10000, () -> new File(row(main, i).picLocalPath).exists() && !row(main, i).isDownloading);
    }

    @Test
    public void downloadAlarmPicture() throws Exception {
        MainActivity main = login("dan@example.com", GARDEN, "admin123").get();
        alarms(1);
        tab(main, 1);
        download(main, 0);
        AlarmLogBean bean = row(main, 0);
        Bitmap pic = BitmapFactory.decodeFile(bean.picLocalPath);
        assertEquals(1920, pic.getWidth());
        assertEquals(1080, pic.getHeight());
        assertFalse(new File(bean.picLocalPathPrefix + ".i264").exists());
        ListView lv = main.findViewById(R.id.listView1);
        waitFor("thumbnail", 2000, () -> ((ImageView) lv.getChildAt(0).findViewById(R.id.lu_alarm_pic_iv)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void alarmPictureViewer() throws Exception {
        ActivityController<MainActivity> c = login("eve@example.com", GARDEN, "admin123");
        MainActivity main = c.get();
        alarms(2);
        tab(main, 1);
        download(main, 0);
        download(main, 1);
        ListView lv = main.findViewById(R.id.listView1);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GARDEN, intent.getStringExtra("mUUID"));
        ActivityController<AlarmLogDetailsActivity> dc = Robolectric.buildActivity(AlarmLogDetailsActivity.class, intent).setup();
        AlarmLogDetailsActivity details = dc.get();
        TextView sum = details.findViewById(R.id.sum);
        assertEquals("2/1", sum.getText().toString());
        // turned sideways the picture fills the screen; upright again, or Back, brings the bars back
        for (boolean back : new boolean[]{false, true}) {
            RuntimeEnvironment.setQualifiers("+land");
            dc.configurationChange();
            assertEquals(View.GONE, details.findViewById(R.id.relativeLayout1).getVisibility());
            if (back) {
                details.onBackPressed();
            } else {
                RuntimeEnvironment.setQualifiers("+port");
                dc.configurationChange();
            }
            assertEquals(View.VISIBLE, details.findViewById(R.id.relativeLayout1).getVisibility());
            assertEquals(View.VISIBLE, details.findViewById(R.id.del_bottom_layout).getVisibility());
            assertFalse(details.isFinishing());
        }

        String kept = row(main, 0).datetimeStr;
        ViewPager pager = details.findViewById(R.id.view_pager);
        waitFor("pages laid out", 2000, () -> pager.getWidth() > 0);
        drag(pager, 0, -pager.getWidth() * 0.8f);
        waitFor("second picture", 2000, () -> "2/2".equals(sum.getText().toString()));

        details.findViewById(R.id.share).performClick();
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(row(main, 1).picLocalPath).getName(), picture.getLastPathSegment());
        assertTrue(opened(share, picture).read() >= 0);

        details.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idle();
        assertEquals("1/1", sum.getText().toString());
        details.finish();
        c.pause().resume();
        waitFor("list without it", 5000, () -> shown(main).size() == 1);
        assertEquals(Arrays.asList(kept), shown(main));
    }

    @Test
    public void deletingTheLastOfTwoPicturesLeavesOnePage() throws Exception {
        ArrayList<AlarmLogBean> pics = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "alarm" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            AlarmLogBean b = new AlarmLogBean();
            b.msgid = 70001 + i;
            b.picLocalPath = f.getPath();
            pics.add(b);
        }
        BridgeService.mSelf.setShareObject(pics);
        AlarmLogDetailsActivity details = open(AlarmLogDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), AlarmLogDetailsActivity.class)
                .putExtra("mUUID", GARDEN).putExtra("position", 1));
        ViewPager pager = details.findViewById(R.id.view_pager);
        waitFor("both pages", 2000, () -> pager.getChildCount() == 2);
        try {
            details.findViewById(R.id.delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
            idle();
            assertEquals("1/1", ((TextView) details.findViewById(R.id.sum)).getText().toString());
            assertEquals(1, pager.getChildCount());
        } finally {
            NoticeFragmentPage.didDeleteList.clear();
        }
    }

    @Test
    public void motionAlarmNotificationOpensTheCamera() throws Exception {
        // A process has one application; each test has its own, so what earlier tests left is dropped.
        Field f = Notifications.class.getDeclaredField("mSelf");
        f.setAccessible(true);
        f.set(null, null);
        BridgeService.mSelf.lastAlarmTimeMap.clear();
        MainActivity main = login("fay@example.com", GARDEN, "admin123").get();
        alarms(1);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", 5000, () -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Push", n.getChannelId());
        assertEquals("CAMAA", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(main.getString(R.string.rec_type_motion_detect), n.extras.getString(Notification.EXTRA_TEXT));

        // One notification a minute per device.
        Thread.sleep(1100);
        NativeCaller.simulateAlarm(GARDEN);
        Thread.sleep(500);
        idle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PushActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(open(PushActivity.class, tap).isFinishing());
        waitFor("camera", 2000, () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraViewerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(Arrays.asList(GARDEN), live.getStringArrayListExtra("didlist"));
    }

    @Test
    public void alarmBroadcastReceiverFollowsTheMainScreen() throws Exception {
        ActivityController<MainActivity> c = login("gus@example.com");
        Intent alarm = new Intent("com.intent.ALARM").putExtra("did", GARDEN);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(alarm));
        c.get().sendBroadcast(alarm);
        idle();
        assertTrue(ShadowLog.getLogsForTag("AlarmInfoBroadCast").get(0).msg.contains(GARDEN));
        c.pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(alarm));
    }
}
