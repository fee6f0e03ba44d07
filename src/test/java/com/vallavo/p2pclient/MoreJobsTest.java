package com.vallavo.p2pclient;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavo.p2pclient.Login.LuUserInfoActivity;
import com.vallavo.p2pclient.More.AppGeneralSettingActivity;
import com.vallavo.p2pclient.More.PrivacyActivity;
import com.vallavo.p2pclient.fragment.DeviceFragmentPage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import object.p2pipcam.dialog.LuUpdateDialog;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;
import stubserver.AccountServerStub;
import stubserver.ServerState;
import stubserver.SmtpStub;

import static com.vallavo.p2pclient.MessagesJobsTest.GARDEN;
import static com.vallavo.p2pclient.MessagesJobsTest.WAREHOUSE;
import static com.vallavo.p2pclient.MessagesJobsTest.login;
import static com.vallavo.p2pclient.MessagesJobsTest.okLatestAlert;
import static com.vallavo.p2pclient.MessagesJobsTest.pick;
import static com.vallavo.p2pclient.MessagesJobsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local album (tab 2) and the More tab (tab 3) with the screens they open. */
public class MoreJobsTest extends JobTest {

    /** Takes a snapshot and a short recording of the garden camera in its live view. */
    static void snapshotAndRecording(MainActivity main) throws Exception {
        BridgeService.mSelf.setDecodeMode(false);
        waitFor("device online", 10000, () -> BridgeService.mSelf.getCamera(GARDEN) != null && BridgeService.mSelf.getCamera(GARDEN).isOnline());
        DeviceFragmentPage.mSelf.startCameraViewerActivity(BridgeService.mSelf.getCamera(GARDEN), 0);
        ActivityController<CameraViewerActivity> c = Robolectric.buildActivity(CameraViewerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        CameraViewerActivity live = c.get();
        waitFor("snapshot", 10000, () -> {
            live.findViewById(R.id.snap_btn).performClick();
            return new File(LuUtil.getPicturePath()).list().length > 0;
        });
        live.findViewById(R.id.record_btn).performClick();
        long end = System.currentTimeMillis() + 1500;
        waitFor("recording", 3000, () -> System.currentTimeMillis() > end);
        live.findViewById(R.id.record_btn).performClick();
        c.pause().stop().destroy();
        idle();
    }

    @Test
    public void localAlbumByDeviceOpenAndDelete() throws Exception {
        MainActivity main = login("hal@example.com", GARDEN, "admin123", WAREHOUSE, "multi4321").get();
        snapshotAndRecording(main);
        tab(main, 2);
        main.findViewById(R.id.filter_devid_layout).performClick();
        pick(GARDEN);
        GridView g = main.findViewById(R.id.album_gridview);
        waitFor("the snapshot", 2000, () -> g.getChildCount() == 1);
        g.performItemClick(g.getChildAt(0), 0, 0);
        idle();
        assertEquals("1/1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lu_album_viewer_count_tv)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.lu_album_viewer_close_btn).performClick();

        ViewGroup segments = main.findViewById(R.id.lu_album_segment_layout);
        segments.getChildAt(1).performClick();
        waitFor("the recording", 2000, () -> g.getChildCount() == 1 && g.getChildAt(0).findViewById(R.id.lu_album_item_video_iv).getVisibility() == View.VISIBLE);
        g.performItemClick(g.getChildAt(0), 0, 0);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertTrue(opened(play, play.getData()).read() >= 0);
        File video = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), play.getData().getPath().substring("/files/".length()));
        assertTrue(video.exists());

        main.findViewById(R.id.filter_devid_layout).performClick();
        pick(WAREHOUSE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_file).getVisibility());
        main.findViewById(R.id.filter_devid_layout).performClick();
        pick(GARDEN);

        main.findViewById(R.id.lu_album_edit_btn).performClick();
        waitFor("cells", 2000, () -> g.getChildCount() == 1);
        g.performItemClick(g.getChildAt(0), 0, 0);
        main.findViewById(R.id.lu_album_tool_delete_btn).performClick();
        okLatestAlert();
        assertFalse(video.exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_file).getVisibility());
        segments.getChildAt(0).performClick();
        waitFor("the snapshot is kept", 2000, () -> g.getChildCount() == 1);
    }

    static ListView moreList(MainActivity main) throws Exception {
        tab(main, 3);
        ListView lv = main.findViewById(R.id.listview);
        waitFor("rows", 2000, () -> lv.getChildCount() == lv.getAdapter().getCount());
        return lv;
    }

    static List<String> titles(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            out.add(((TextView) lv.getChildAt(i).findViewById(R.id.lu_cell_title)).getText().toString());
        }
        return out;
    }

    static void tap(ListView lv, String title) {
        int i = titles(lv).indexOf(title);
        lv.performItemClick(lv.getChildAt(i), i, i);
        idle();
    }

    static String latestAlertText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) d).getMessage().toString() : "";
    }

    @Test
    public void accountLabelAndList() throws Exception {
        MainActivity main = login("ivy@example.com").get();
        ListView lv = moreList(main);
        assertEquals(Arrays.asList("Settings", "Privacy Policy", "User Agreement", "Contact us", "About"), titles(lv));
        assertEquals(LuUtil.getAppVersionName(main), ((TextView) lv.getChildAt(4).findViewById(R.id.lu_cell_detail)).getText().toString());
        TextView account = main.findViewById(R.id.account_textview);
        assertEquals("ivy@example.com", account.getText().toString());
        account.performClick();
        assertEquals(LuUserInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushOnOffInGeneralSettings() throws Exception {
        MainActivity main = login("jon@example.com").get();
        ServerState.Account account = AccountServerStub.state.accounts.get("jon@example.com");
        tap(moreList(main), "Settings");
        AppGeneralSettingActivity settings = open(AppGeneralSettingActivity.class, shadowOf(main).getNextStartedActivity());
        ListView lv = settings.findViewById(R.id.listview);
        waitFor("push on, as on the server", 3000, () -> lv.getChildCount() == 2 && lv.getChildAt(1).findViewById(R.id.lu_cell_switcher).isSelected());
        lv.getChildAt(1).findViewById(R.id.lu_cell_switcher).performClick();
        waitFor("push off", 3000, () -> account.pushStatus == 0 && !lv.getChildAt(1).findViewById(R.id.lu_cell_switcher).isSelected());
        lv.getChildAt(1).findViewById(R.id.lu_cell_switcher).performClick();
        waitFor("push on", 3000, () -> account.pushStatus == 1 && lv.getChildAt(1).findViewById(R.id.lu_cell_switcher).isSelected());
    }

    @Test
    public void crashLogsByMail() throws Exception {
        SmtpStub.start();
        SmtpStub.mails.clear();
        System.setProperty("mail.to", "support@example.com");
        try {
            MainActivity main = login("kim@example.com").get();
            assertFalse(titles(moreList(main)).contains("Help and feedback"));
            // An uncaught error: the app starts its main screen again with the error, which keeps it in a log file.
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("boom in the test");
            });
            crash.start();
            crash.join();
            MainActivity again = open(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            ListView lv = moreList(again);
            tap(lv, "Help and feedback");
            okLatestAlert();
            waitFor("sent", 10000, () -> latestAlertText().equals(again.getString(R.string.mine_did_send_crash)));
            assertEquals(Arrays.asList("support@example.com"), SmtpStub.mails.get(0).to);
            assertTrue(new String(SmtpStub.mails.get(0).data, "ISO-8859-1").contains("boom in the test"));
            assertEquals(0, new File(LuUtil.getLogPath()).list().length);
        } finally {
            System.clearProperty("mail.to");
        }
    }

    static void clickAlert(int button) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void logCaptureOnAndOff() throws Exception {
        MainActivity main = login("lea@example.com").get();
        moreList(main);
        View header = main.findViewById(R.id.header_imageview);
        header.performLongClick();
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(LuDefaultSetting.isEnableLogcat(main));
        header.performLongClick();
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(LuDefaultSetting.isEnableLogcat(main));
    }

    @Test
    public void contactInfo() throws Exception {
        MainActivity main = login("max@example.com").get();
        ListView lv = moreList(main);
        assertEquals("+86 10000000000", ((TextView) lv.getChildAt(3).findViewById(R.id.lu_cell_detail)).getText().toString());
        tap(lv, "Contact us");
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+86 10000000000", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.contact_me_tip), latestAlertText());
    }

    @Test
    public void versionAndUpdateCheck() throws Exception {
        MainActivity main = login("ned@example.com").get();
        ListView lv = moreList(main);
        AccountServerStub.state.updateInfo = new JSONObject().put("ver", "299901011");
        tap(lv, "About");
        waitFor("update prompt", 5000, () -> ShadowDialog.getLatestDialog() instanceof LuUpdateDialog);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("New version 299901011", ((TextView) prompt.findViewById(R.id.lu_update_title)).getText().toString());
        prompt.findViewById(R.id.lu_update_cancel_btn).performClick();

        AccountServerStub.state.updateInfo = new JSONObject().put("ver", LuUtil.getAppVersionName(main));
        tap(lv, "About");
        waitFor("up to date", 5000, () -> latestAlertText().equals(main.getString(R.string.updateversion)));
    }

    @Test
    public void privacyPolicyAndUserAgreement() throws Exception {
        MainActivity main = login("oda@example.com").get();
        ListView lv = moreList(main);
        String[] urls = new String[2];
        String[] rows = {"Privacy Policy", "User Agreement"};
        for (int i = 0; i < 2; i++) {
            tap(lv, rows[i]);
            PrivacyActivity page = open(PrivacyActivity.class, shadowOf(main).getNextStartedActivity());
            assertEquals(rows[i], ((TextView) page.findViewById(R.id.tv_camera_setting)).getText().toString());
            urls[i] = shadowOf((WebView) page.findViewById(R.id.privacy_webview)).getLastLoadedUrl();
        }
        assertTrue(urls[0].startsWith("http://"));
        assertTrue(urls[1].startsWith("http://"));
        assertFalse(urls[0].equals(urls[1]));
    }
}
