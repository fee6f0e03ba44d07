package com.vallavo.p2pclient.Setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.JobTest;
import com.vallavo.p2pclient.Login.RegisterActivity;
import com.vallavo.p2pclient.LuDeviceStateCenter;
import com.vallavo.p2pclient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.function.IntPredicate;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.DeviceAttrBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.TimePicker;
import stubserver.AccountServerStub;
import stubserver.ServerState;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device settings hub, opened as the device list opens it, and the screens of its rows, against the simulated
 * devices. Values are read back by a fresh get through the screen; changes are relative or undone.
 */
public class SettingsJobsTest extends JobTest {
    static final String CAM = "SIMC-000101-CAMAA", OLD = "SIMC-000102-OLDFW", BELL = "SIMD-000201-BELLA",
            LTE = "SIMG-000301-MOBIA", MULTI = "SIMM-000401-MULTA";

    @Before
    @After
    public void loggedOut() {
        System.clearProperty("lu.recharge.url");
        if (bs().getUserStatus()) {
            bs().logout();
        }
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static BridgeService bs() {
        return BridgeService.mSelf;
    }

    static String pwd(String did) {
        return did.equals(CAM) ? "admin123" : did.equals(BELL) ? "door1234" : did.equals(LTE) ? "lte4g2024" : did.equals(MULTI) ? "multi4321" : "admin";
    }

    static void until(String what, Callable<Boolean> c) throws Exception {
        waitFor(what, 6000, c);
    }

    static void pause(long ms) throws Exception {
        Thread.sleep(ms);
        idle();
    }

    static boolean online(String did) {
        return LuDeviceStateCenter.getInstance().stateForDevID(did) == 2;
    }

    /** Puts the device in the list as the user does without an account; the connection engine logs in. */
    static void connect(String did) throws Exception {
        bs().addCameraWithoutServer("cam " + did, did, "admin", pwd(did));
        CameraParamsBean cpb = BridgeService.getCameraBean(did);
        until(did + " online", () -> cpb.mIPCNetSysInfo.sys_ver != null && online(did));
    }

    /** New sessions with the password the app keeps, until the device lets it in or ms pass. */
    static boolean login(String did, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            bs().disConnectCamera(did);
            bs().ConnectTo(did);
            for (int i = 0; i < 40 && !online(did); i++) {
                pause(20);
            }
        } while (!online(did) && System.currentTimeMillis() < end);
        return online(did);
    }

    /** Signs in to an account, made here, that has the 4G camera bound. */
    static void signIn() {
        ServerState.Account acc = new ServerState.Account();
        acc.passport = "settings@example.com";
        acc.password = RegisterActivity.md5("pass2024");
        ServerState.Binding b = new ServerState.Binding();
        b.name = "Farm gate";
        b.password = pwd(LTE);
        acc.devices.put(LTE, b);
        AccountServerStub.state.accounts.put(acc.passport, acc);
        assertEquals(200, bs().loginServer(acc.passport, "pass2024"));
    }

    static SettingActivity hub(String did) {
        return open(SettingActivity.class, new Intent(app(), SettingActivity.class).putExtra("cameraid", did));
    }

    static ListAdapter list(Activity a, int id) {
        return ((ListView) a.findViewById(id)).getAdapter();
    }

    /** The first position that fits, or -1. */
    static int find(int count, IntPredicate fits) {
        for (int i = 0; i < count; i++) {
            if (fits.test(i)) {
                return i;
            }
        }
        return -1;
    }

    static int rowOf(SettingActivity hub, int title) {
        ListAdapter ad = list(hub, R.id.settinglist);
        return find(ad.getCount(), i -> ((DeviceAttrBean) ad.getItem(i)).name.equals(hub.getString(title)));
    }

    static String rowInfo(SettingActivity hub, int title) {
        return ((DeviceAttrBean) list(hub, R.id.settinglist).getItem(rowOf(hub, title))).info;
    }

    static void tapRow(SettingActivity hub, int title) {
        int i = rowOf(hub, title);
        assertTrue(hub.getString(title), i >= 0);
        ((ListView) hub.findViewById(R.id.settinglist)).performItemClick(null, i, i);
        idle();
    }

    /** Connects the device, opens its hub, taps the row and opens the screen it starts. */
    static <T extends Activity> T row(String did, int title) throws Exception {
        connect(did);
        SettingActivity hub = hub(did);
        tapRow(hub, title);
        return next(hub);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        return open((Class<T>) Class.forName(i.getComponent().getClassName()), i);
    }

    /** Asks the device afresh. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T reopen(T a) {
        return open((Class<T>) a.getClass(), a.getIntent());
    }

    static void back(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static View v(Object in, int id) {
        return in instanceof Activity ? ((Activity) in).findViewById(id) : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
    }

    static String text(Object in, int id) {
        return ((TextView) v(in, id)).getText().toString();
    }

    static void type(Object in, int id, String s) {
        ((EditText) v(in, id)).setText(s);
    }

    static void click(Object in, int id) {
        v(in, id).performClick();
        idle();
    }

    static void slide(Activity a, int id, int to) {
        ((SeekBar) a.findViewById(id)).setProgress(to);
    }

    static boolean on(Object in, int id) {
        return shadowOf(v(in, id).getBackground()).getCreatedFromResId() == R.drawable.btn_enable;
    }

    static void pick(Activity a, int id, String label) {
        click(a, id);
        ListView lv = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.lu_combobox_lv);
        int i = find(lv.getAdapter().getCount(), k -> label.equals(lv.getAdapter().getItem(k)));
        lv.performItemClick(null, i, i);
        idle();
    }

    static void said(int res) throws Exception {
        String s = app().getString(res);
        until("toast " + s, () -> s.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    static void saved(Activity a, int id, int toast) throws Exception {
        click(a, id);
        said(toast);
        until("closed", a::isFinishing);
    }

    /** Waits until the screen's waiting dialog is gone: the device has answered. */
    static <T extends Activity> T loaded(T a) throws Exception {
        until("reply", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    /**
     * Flips the switch and saves (toast 0: the device's answer closes the waiting dialog); the screen opened afresh
     * shows it flipped.
     */
    static <T extends Activity> T flip(T a, int sw, int save, int toast) throws Exception {
        boolean was = on(a, sw);
        click(a, sw);
        click(a, save);
        if (toast != 0) {
            said(toast);
            until("closed", a::isFinishing);
        } else {
            loaded(a);
        }
        T again = loaded(reopen(a));
        assertEquals(!was, on(again, sw));
        return again;
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    // ---- the hub

    @Test
    public void hubShowsDeviceInformation() throws Exception {
        connect(CAM);
        SettingActivity hub = hub(CAM);
        assertEquals(CAM, text(hub, R.id.dev_id_tv));
        until("device info", () -> "2.4".equals(rowInfo(hub, R.string.setting_onvif)));
        assertTrue(rowInfo(hub, R.string.setting_sdcard).startsWith("Total:29.5GB"));
        assertEquals("230105", rowInfo(hub, R.string.setting_version));
        assertTrue(rowInfo(hub, R.string.setting_time).endsWith("GMT+08:00"));
    }

    @Test
    public void hubSharesTheDevicesQrCodePicture() throws Exception {
        connect(CAM);
        SettingActivity hub = hub(CAM);
        click(hub, R.id.share_lay);
        click(ShadowDialog.getLatestDialog(), R.id.share_qrcode_btn);
        Intent share = shadowOf(hub).getNextStartedActivity();
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(CAM + ".jpg", uris.get(0).getLastPathSegment());
        assertTrue(opened(share, uris.get(0)).read() >= 0);
    }

    @Test
    public void optimizeRebuildsTheRowsOnTheSixthTap() throws Exception {
        connect(LTE);
        signIn();
        bs().disConnectCamera(LTE);
        SettingActivity hub = hub(LTE);
        assertEquals(0, list(hub, R.id.settinglist).getCount());
        bs().ConnectTo(LTE);
        CameraParamsBean cpb = BridgeService.getCameraBean(LTE);
        until("card number", () -> online(LTE) && cpb.getCustomICCID() != null);
        for (int i = 0; i < 5; i++) {
            click(hub, R.id.optimize);
        }
        assertEquals(-1, rowOf(hub, R.string.setting_4g_charge));
        click(hub, R.id.optimize);
        assertEquals(0, rowOf(hub, R.string.setting_4g_charge));
    }

    // ---- name, credentials, reboot, factory reset

    @Test
    public void passwordAndUserScreenChangeThePasswordUntilFactoryReset() throws Exception {
        connect(OLD);
        SettingActivity hub = hub(OLD);
        tapRow(hub, R.string.user_chg_passwd);
        Dialog d = ShadowDialog.getLatestDialog();
        type(d, R.id.old_pwd_et, "wrong1");
        type(d, R.id.new_pwd_et, "hall2024");
        type(d, R.id.new_pwd_confirm_et, "hall2024");
        click(d, R.id.ok);
        said(R.string.p2p_status_wrongpwd);
        type(d, R.id.old_pwd_et, "admin");
        click(d, R.id.ok);
        said(R.string.user_set_success);
        assertTrue("device takes the new password", login(OLD, 3000));

        click(hub, R.id.name_setting_lay);
        SettingUserActivity user = next(hub);
        assertEquals("cam " + OLD, text(user, R.id.user_dev_name_et));
        type(user, R.id.user_name_et, "");
        click(user, R.id.save_configuration);
        said(R.string.user_name_no_empty);
        type(user, R.id.user_name_et, "admin");
        type(user, R.id.user_dev_name_et, "Hallway");
        type(user, R.id.user_pwd_et, "door2024");
        type(user, R.id.user_pwd_confirm_et, "door2024");
        saved(user, R.id.save_configuration, R.string.user_set_success);
        assertTrue(login(OLD, 3000));
        assertEquals("Hallway", text(reopen(user), R.id.user_dev_name_et));

        tapRow(hub, R.string.restore_copy_factory_settings);
        confirm();
        said(R.string.restore_factory_settings_rebooting);
        until("back with the default password", () -> LuDeviceStateCenter.getInstance().stateForDevID(OLD) == 9);
        bs().addCameraWithoutServer("Hallway", OLD, "admin", "admin");
        assertTrue("factory password", login(OLD, 8000));
    }

    @Test
    public void rebootTakesTheDeviceAwayUntilItIsBack() throws Exception {
        connect(OLD);
        SettingActivity hub = hub(OLD);
        tapRow(hub, R.string.reboot);
        confirm();
        said(R.string.rebooting_now);
        tapRow(hub, R.string.setting_version);
        FirmwareVersionActivity fw = next(hub);
        pause(800);
        assertEquals("no answer while it restarts", "", text(fw, R.id.fw_kernel_tv));
        CameraParamsBean cpb = BridgeService.getCameraBean(OLD);
        Object before = cpb.mIPCNetSysInfo;
        until("logged in again", () -> cpb.mIPCNetSysInfo != before && online(OLD));
        SettingActivity again = hub(OLD);
        until("real values", () -> "No SD card".equals(rowInfo(again, R.string.setting_sdcard)));
    }

    // ---- alarm

    static SettingAlarmActivity alarm(SettingAlarmActivity a) throws Exception {
        until("alarm config", () -> !text(a, R.id.alarm_area_channel).isEmpty() && !text(a, R.id.alarm_area_hum_det_channel).isEmpty());
        pause(300);
        return a;
    }

    /** Opens one of the alarm screen's sub-screens. */
    static <T extends Activity> T sub(SettingAlarmActivity a, int button) throws Exception {
        click(alarm(a), button);
        return next(a);
    }

    static void saveMotion(SettingAlarmActivity a) throws Exception {
        click(a, R.id.alarm_md_sav_btn);
        said(R.string.eth_setparams_ok);
    }

    @Test
    public void alarmSetsSensitivityMatchRateAndWhatTheAlarmDoes() throws Exception {
        SettingAlarmActivity a = alarm(row(LTE, R.string.setting_alarm));
        int s2 = text(a, R.id.alerm_tv_sensitivity).equals("7") ? 3 : 7;
        click(a, R.id.alerm_img_sensitive_drop);
        View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
        click(popup, a.getResources().getIdentifier("sensitive_" + s2, "id", a.getPackageName()));
        SettingAlarmTriggerOpActivity op = sub(a, R.id.trigger_op_lay);
        String len2 = text(op, R.id.trigger_rec_time_et).equals("30") ? "45" : "30";
        boolean p2p = on(op, R.id.trigger_snap_p2p_btn);
        type(op, R.id.trigger_rec_time_et, len2);
        click(op, R.id.trigger_snap_p2p_btn);
        click(op, R.id.save_configuration);
        assertTrue(op.isFinishing());
        saveMotion(a);
        String rate2 = text(a, R.id.alarm_hum_det_match_rate_cbb).equals("45%") ? "70%" : "45%";
        pick(a, R.id.alarm_hum_det_match_rate_cbb, rate2);
        click(a, R.id.alarm_hum_det_sav_btn);
        said(R.string.eth_setparams_ok);
        SettingAlarmActivity b = alarm(reopen(a));
        assertEquals("" + s2, text(b, R.id.alerm_tv_sensitivity));
        assertEquals(rate2, text(b, R.id.alarm_hum_det_match_rate_cbb));
        SettingAlarmTriggerOpActivity again = sub(b, R.id.trigger_op_lay);
        assertEquals(len2, text(again, R.id.trigger_rec_time_et));
        assertEquals(!p2p, on(again, R.id.trigger_snap_p2p_btn));
    }

    static View cell(Activity area, int n) {
        return area.findViewById(R.id.area_grid_lay).findViewWithTag(n);
    }

    static boolean watched(Activity area, int n) {
        return ((ColorDrawable) cell(area, n).getBackground()).getColor() == 0x80FF3030;
    }

    static String period(ListView lv, int i) {
        View row = lv.getAdapter().getView(i, null, lv);
        return text(row, R.id.start_tv) + "-" + text(row, R.id.end_tv);
    }

    @Test
    public void alarmAreaAndScheduleScreensChangeWhereAndWhen() throws Exception {
        SettingAlarmActivity a = row(LTE, R.string.setting_alarm);
        AlarmAreaSelectionActivity area = sub(a, R.id.alarm_area_selection_btn);
        boolean c16 = watched(area, 16), c17 = watched(area, 17), c150 = watched(area, 150);
        cell(area, 17).performClick();
        cell(area, 150).performClick();
        click(area, R.id.save_configuration);
        back(a, area);

        SettingTimerActivity t = sub(a, R.id.alarm_time_setting_lay);
        ListView lv = t.findViewById(R.id.timer_period_lv);
        while (lv.getAdapter().getCount() > 0) {
            click(lv.getAdapter().getView(0, null, lv), R.id.delete_btn);
        }
        click(t, R.id.timer_add_btn);
        assertEquals("00:00:00-23:59:59", period(lv, 0));
        click(t, R.id.timer_add_btn);
        said(R.string.device_setting_time_set_invalid);
        click(lv.getAdapter().getView(0, null, lv), R.id.end_tv);
        TimePicker tp = (TimePicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        tp.setCurrentHour(7);
        tp.setCurrentMinute(59);
        tp.setCurrentSecond(59);
        confirm();
        click(t, R.id.timer_add_btn);
        assertEquals("08:00:00-23:59:59", period(lv, 1));
        click(t, R.id.back_btn);
        saveMotion(a);

        AlarmAreaSelectionActivity area2 = sub(reopen(a), R.id.alarm_area_selection_btn);
        assertEquals(c16, watched(area2, 16));
        assertEquals(!c17, watched(area2, 17));
        assertEquals(!c150, watched(area2, 150));
        ListView again = ((Activity) sub(reopen(a), R.id.alarm_time_setting_lay)).findViewById(R.id.timer_period_lv);
        assertEquals(2, again.getAdapter().getCount());
        assertEquals("00:00:00-07:59:59", period(again, 0));
        assertEquals("08:00:00-23:59:59", period(again, 1));
    }

    static SettingSDCardActivity sd(SettingSDCardActivity s) throws Exception {
        until("card", () -> text(s, R.id.sd_state_tv).equals(s.getString(R.string.settings_sd_ready)) && text(s, R.id.sd_storage_tv).length() > 0);
        return s;
    }

    @Test
    public void sdCardShowsTheCardAndSwitchesAllDayRecording() throws Exception {
        SettingSDCardActivity s = sd(row(LTE, R.string.setting_sdcard));
        assertTrue(text(s, R.id.sd_storage_tv).startsWith("Total:60.0GB"));
        s = flip(s, R.id.sd_record_btn, R.id.save_configuration, R.string.eth_setparams_ok);
        flip(s, R.id.sd_record_btn, R.id.save_configuration, R.string.eth_setparams_ok);
    }

    @Test
    public void alarmThatRecordsOffersToStopAllDayRecording() throws Exception {
        SettingSDCardActivity s = sd(row(LTE, R.string.setting_sdcard));
        if (!on(s, R.id.sd_record_btn)) {
            click(s, R.id.sd_record_btn);
        }
        saved(s, R.id.save_configuration, R.string.eth_setparams_ok);
        SettingAlarmActivity a = alarm(row(LTE, R.string.setting_alarm));
        if (!on(a, R.id.alarm_cbx_move_btn)) {
            click(a, R.id.alarm_cbx_move_btn);
        }
        click(a, R.id.alarm_md_sav_btn);
        until("question", () -> a.getString(R.string.device_list_enable_alarm_ok_record_type).equals(message()));
        confirm();
        assertFalse("all-day recording is off", on(sd(reopen(s)), R.id.sd_record_btn));
        click(a, R.id.alarm_cbx_move_btn);
        saveMotion(a);
        assertFalse(on(alarm(reopen(a)), R.id.alarm_cbx_move_btn));
    }

    @Test
    public void oneClickDisableAfterAHumanShapeSaveIsTakenAsTheMotionAlarms() throws Exception {
        SettingAlarmActivity a = alarm(row(LTE, R.string.setting_alarm));
        CameraParamsBean cpb = BridgeService.getCameraBean(LTE);
        cpb.mHumanShapeAlarmJson = null;
        click(a, R.id.alarm_hum_det_sav_btn);
        until("human-shape alarm saved", () -> cpb.mHumanShapeAlarmJson != null);
        cpb.mMotionAlarmJson = null;
        click(a, R.id.alarm_one_click_disable_btn);
        said(R.string.device_list_disable_alarm_ok);
        assertNotNull("the motion alarm the app keeps", cpb.mMotionAlarmJson);
        JSONStructProtocal.IPCNetMdAlarmCfg_st cfg = new JSONStructProtocal().new IPCNetMdAlarmCfg_st();
        cfg.parseJSON(cpb.mMotionAlarmJson);
        assertFalse(cfg.Enable);
    }

    // ---- tracking, audio, video

    @Test
    public void trackingScreenSwitchesAutoTracking() throws Exception {
        flip(loaded(row(CAM, R.string.setting_track)), R.id.track_enable_btn, R.id.save_configuration, R.string.eth_setparams_ok);
    }

    static SettingAudioNewActivity audio(SettingAudioNewActivity au) throws Exception {
        until("audio config", () -> text(au, R.id.audio_sample_rate_tv).equals("8000"));
        return au;
    }

    @Test
    public void audioSystemScreenSetsTheMicrophoneVolume() throws Exception {
        SettingAudioNewActivity au = audio(row(MULTI, R.string.setting_audio));
        assertEquals("G711A", text(au, R.id.andio_encode_tv));
        int v2 = text(au, R.id.input_vol_tv).equals("55") ? 65 : 55;
        slide(au, R.id.input_vol_sb, v2);
        saved(au, R.id.ok_btn, R.string.str_set_audio_success);
        assertEquals("" + v2, text(audio(reopen(au)), R.id.input_vol_tv));
    }

    @Test
    public void audioSystemScreenSetsTheSpeakerVolume() throws Exception {
        SettingAudioNewActivity au = audio(row(MULTI, R.string.setting_audio));
        int v2 = text(au, R.id.output_vol_tv).equals("55") ? 65 : 55;
        slide(au, R.id.audio_output_vol_seek, v2);
        saved(au, R.id.ok_btn, R.string.str_set_audio_success);
        assertEquals("" + v2, text(audio(reopen(au)), R.id.output_vol_tv));
    }

    @Test
    public void plainAudioScreenSetsBothVolumes() throws Exception {
        SettingAudioActivity au = loaded(row(OLD, R.string.setting_audio));
        int m2 = ((SeekBar) au.findViewById(R.id.mic_volume_sb)).getProgress() == 40 ? 60 : 40;
        slide(au, R.id.mic_volume_sb, m2);
        slide(au, R.id.speaker_volume_sb, 90);
        saved(au, R.id.save_configuration, R.string.str_set_audio_success);
        SettingAudioActivity again = loaded(reopen(au));
        assertEquals(m2, ((SeekBar) again.findViewById(R.id.mic_volume_sb)).getProgress());
        assertEquals(90, ((SeekBar) again.findViewById(R.id.speaker_volume_sb)).getProgress());
    }

    static View input(SettingVideoInputActivity v, int i) throws Exception {
        ListView lv = v.findViewById(R.id.settinglist);
        until("inputs", () -> lv.getAdapter().getCount() == 4 && text(lv.getAdapter().getView(0, null, lv), R.id.video_source_tv).contains(": "));
        return lv.getAdapter().getView(i, null, lv);
    }

    @Test
    public void videoInputScreenSwitchesTheSourceOfAnInput() throws Exception {
        SettingVideoInputActivity v = row(MULTI, R.string.setting_audio_video_source);
        View r0 = input(v, 0);
        int src2 = text(r0, R.id.video_source_tv).startsWith("1:") ? 2 : 1;
        click(r0, R.id.input_setting_btn);
        click(ShadowDialog.getLatestDialog(), R.id.ok);
        said(R.string.str_no_changed);
        click(r0, R.id.sel_video_source_btn);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView sources = d.findViewById(R.id.item_lv);
        click(sources.getAdapter().getView(src2, null, sources), R.id.selImg);
        click(d, R.id.ok);
        said(R.string.str_setting_success);
        assertTrue(text(input(reopen(v), 0), R.id.video_source_tv).startsWith(src2 + ": "));
        click(input(v, 1), R.id.encode_setting_btn);
        Intent enc = shadowOf(v).getNextStartedActivity();
        assertEquals(SettingNewEncodeSettingActivity.class.getName(), enc.getComponent().getClassName());
        assertEquals(1, enc.getIntExtra("vi", -1));
    }

    static SettingNewEncodeSettingActivity enc(SettingNewEncodeSettingActivity e) throws Exception {
        until("encoder config", () -> text(e, R.id.encode_source_cb).length() > 0);
        return e;
    }

    @Test
    public void videoSystemEncodeSetsSourceAndBitrate() throws Exception {
        SettingNewEncodeSettingActivity e = enc(row(MULTI, R.string.setting_video_encode));
        pick(e, R.id.encode_source_cb, "venc");
        assertEquals(View.VISIBLE, e.findViewById(R.id.encode_setting_lay).getVisibility());
        assertEquals("1920x1080", text(e, R.id.resolution_cb));
        int br2 = text(e, R.id.pic_quality_tv).equals("1024Kbit/s") ? 1536 : 1024;
        slide(e, R.id.encode_seekbar, br2);
        saved(e, R.id.save_btn, R.string.setting_ok);
        SettingNewEncodeSettingActivity again = enc(reopen(e));
        assertEquals("venc", text(again, R.id.encode_source_cb));
        assertEquals(br2 + "Kbit/s", text(again, R.id.pic_quality_tv));
    }

    @Test
    public void plainEncodeSetsTheBitrate() throws Exception {
        SettingImgEncodeActivity e = row(CAM, R.string.setting_video_encode);
        until("encoder config", () -> text(e, R.id.resolution_cb).contains("x"));
        assertEquals("1920x1080", text(e, R.id.resolution_cb));
        int br2 = text(e, R.id.pic_quality_tv).equals("1024Kbit/s") ? 1536 : 1024;
        slide(e, R.id.encode_seekbar, br2);
        saved(e, R.id.save_btn, R.string.setting_ok);
        SettingImgEncodeActivity again = reopen(e);
        until("new bitrate", () -> (br2 + "Kbit/s").equals(text(again, R.id.pic_quality_tv)));
    }

    // ---- services and overlays

    @Test
    public void onvifScreenMovesTheRtspPort() throws Exception {
        loaded(row(OLD, R.string.setting_onvif));
        SettingOnvifRtspActivity o = row(CAM, R.string.setting_onvif);
        until("onvif config", () -> text(o, R.id.rtsp0_tv).startsWith("rtsp://"));
        String port2 = text(o, R.id.rtsp_port_et).equals("8554") ? "554" : "8554";
        type(o, R.id.rtsp_port_et, port2);
        click(o, R.id.save_configuration);
        assertTrue("the device's answer", text(loaded(o), R.id.rtsp0_tv).endsWith(":" + port2 + "/ch0/main"));
        SettingOnvifRtspActivity again = reopen(o);
        until("onvif config", () -> text(again, R.id.rtsp0_tv).startsWith("rtsp://"));
        assertEquals(port2, text(again, R.id.rtsp_port_et));
        assertTrue(text(again, R.id.rtsp0_tv).endsWith(":" + port2 + "/ch0/main"));
    }

    @Test
    public void onvifScreenKeepsThePortWhenItsFieldIsLeftEmpty() throws Exception {
        SettingOnvifRtspActivity o = row(CAM, R.string.setting_onvif);
        until("onvif config", () -> text(o, R.id.rtsp0_tv).startsWith("rtsp://"));
        String port = text(o, R.id.rtsp_port_et);
        type(o, R.id.rtsp_port_et, "");
        click(o, R.id.save_configuration);
        assertEquals(port, text(loaded(o), R.id.rtsp_port_et));
    }

    @Test
    public void gb28181ChecksThePasswordAndSetsTheServer() throws Exception {
        SettingGb28181Activity g = row(CAM, R.string.setting_gb28181);
        until("gb config", () -> text(g, R.id.sip_port_et).length() > 0);
        String port2 = text(g, R.id.sip_port_et).equals("5070") ? "5080" : "5070";
        type(g, R.id.sip_server_addr_et, "sip.example.net");
        type(g, R.id.sip_port_et, port2);
        type(g, R.id.sip_pwd_et, "gbpass1");
        type(g, R.id.sip_pwd_confirm_et, "gbpass2");
        click(g, R.id.ftp_ok);
        said(R.string.two_pwd_is_no_the_same);
        type(g, R.id.sip_pwd_confirm_et, "gbpass1");
        click(g, R.id.ftp_ok);
        said(R.string.str_setting_success);
        SettingGb28181Activity again = reopen(g);
        until("gb config", () -> text(again, R.id.sip_port_et).equals(port2));
        assertEquals("sip.example.net", text(again, R.id.sip_server_addr_et));
    }

    @Test
    public void gb28181KeepsTheExpiryWhenItsFieldIsLeftEmpty() throws Exception {
        SettingGb28181Activity g = row(CAM, R.string.setting_gb28181);
        until("gb config", () -> text(g, R.id.sip_port_et).length() > 0);
        String expire = text(g, R.id.sip_expire_et);
        type(g, R.id.sip_expire_et, "");
        click(g, R.id.ftp_ok);
        said(R.string.str_setting_success);
        SettingGb28181Activity again = reopen(g);
        until("gb config", () -> text(again, R.id.sip_expire_et).equals(expire));
    }

    @Test
    public void rtmpScreenSetsThePushAddress() throws Exception {
        loaded(row(OLD, R.string.setting_rtmp));
        SettingRtmpActivity r = loaded(row(CAM, R.string.setting_rtmp));
        String url2 = text(r, R.id.url_et).endsWith("/1") ? "rtmp://live.example/app/2" : "rtmp://live.example/app/1";
        type(r, R.id.url_et, url2);
        assertEquals(url2, text(flip(r, R.id.push_enable_cb, R.id.save_configuration, 0), R.id.url_et));
    }

    @Test
    public void osdScreenSetsTheNameAndTimeOverlay() throws Exception {
        SettingOSDActivity o = loaded(row(OLD, R.string.setting_osd));
        String name2 = text(o, R.id.osd_name_et).equals("Hall A") ? "Hall B" : "Hall A";
        type(o, R.id.osd_name_et, name2);
        assertEquals(name2, text(flip(o, R.id.osd_time_btn, R.id.save_configuration, R.string.eth_setparams_ok), R.id.osd_name_et));
    }

    @Test
    public void dateScreenSetsTheZoneAndSyncsThePhoneClock() throws Exception {
        SettingDateActivity d = row(OLD, R.string.setting_time);
        until("device time", () -> text(d, R.id.dev_time_tv).contains("GMT"));
        String zone2 = text(d, R.id.time_zone_cbb).equals("GMT+09:00") ? "GMT+07:00" : "GMT+09:00";
        pick(d, R.id.time_zone_cbb, zone2);
        click(d, R.id.save_configuration);
        said(R.string.date_setting_success);
        until("new zone", () -> text(d, R.id.dev_time_tv).endsWith(zone2));
        click(d, R.id.sync_time_btn);
        said(R.string.date_setting_success);
        SettingDateActivity again = reopen(d);
        String phoneZone = SettingDateActivity.getTimeZoneString(TimeZone.getDefault().getRawOffset() / 720000);
        until("phone zone", () -> text(again, R.id.dev_time_tv).endsWith(phoneZone));
    }

    // ---- networks

    @Test
    public void networkStrategyScreenReordersThePriorities() throws Exception {
        SettingNetworkStrategyActivity n = loaded(row(CAM, R.string.setting_network_strategy));
        String first = text(n, R.id.first_priority_tv), second = text(n, R.id.second_priority_tv);
        for (String want : new String[]{second, first}) {
            click(n, R.id.first_priority_down_lay);
            saved(n, R.id.save_configuration, R.string.eth_setparams_ok_and_restart_device);
            n = loaded(reopen(n));
            assertEquals(want, text(n, R.id.first_priority_tv));
        }
    }

    @Test
    public void networkStrategyScreenSavesThePowerSaveMode() throws Exception {
        SettingNetworkStrategyActivity n = loaded(row(CAM, R.string.setting_network_strategy));
        String powerSave = n.getString(R.string.str_power_save);
        pick(n, R.id.network_mode_cbb, powerSave);
        saved(n, R.id.save_configuration, R.string.eth_setparams_ok_and_restart_device);
        assertEquals(powerSave, text(loaded(reopen(n)), R.id.network_mode_cbb));
    }

    static int wifi(SettingWifiActivity w, String ssid) {
        return find(list(w, R.id.wifi_lv).getCount(), i -> wifiText(w, i).startsWith(ssid));
    }

    static String wifiText(SettingWifiActivity w, int i) {
        return text(list(w, R.id.wifi_lv).getView(i, null, w.findViewById(R.id.wifi_lv)), android.R.id.text1);
    }

    static boolean joined(SettingWifiActivity w, String ssid) {
        return wifi(w, ssid) >= 0 && wifiText(w, wifi(w, ssid)).endsWith("(" + w.getString(R.string.settings_wifi_connected) + ")");
    }

    static WiFiDetailActivity detail(SettingWifiActivity w, String ssid) throws Exception {
        until("scan", () -> wifi(w, ssid) >= 0);
        ((ListView) w.findViewById(R.id.wifi_lv)).performItemClick(null, wifi(w, ssid), 0);
        return next(w);
    }

    static void join(SettingWifiActivity w, String ssid, String pass) throws Exception {
        WiFiDetailActivity det = detail(w, ssid);
        click(det, R.id.chg_pwd_btn);
        Dialog d = ShadowDialog.getLatestDialog();
        type(d, R.id.new_pwd_et, pass);
        click(d, R.id.ok);
        back(w, det);
        said(R.string.wifi_set_success);
        until("joined " + ssid, () -> joined(w, ssid));
    }

    static void address(SettingWifiActivity w, boolean dhcp, String ip, int toast) throws Exception {
        WiFiDetailActivity det = detail(w, "SimHome");
        if (dhcp != (View.GONE == det.findViewById(R.id.static_ip_lay).getVisibility())) {
            click(det, R.id.dhcp_lay);
        }
        type(det, R.id.wifi_ip_et, ip);
        type(det, R.id.wifi_netmask_et, "255.255.255.0");
        click(det, R.id.ok_btn);
        back(w, det);
        said(toast);
    }

    @Test
    public void wifiScreenScansJoinsAndSetsAStaticAddress() throws Exception {
        SettingWifiActivity w = row(BELL, R.string.setting_wifi);
        until("scan", () -> list(w, R.id.wifi_lv).getCount() == 3);
        assertTrue(joined(w, "SimHome"));
        join(w, "SimGuest", "guest2024");
        join(w, "SimHome", "home2024");

        assertEquals(w.getString(R.string.setting_dhcp), text(detail(w, "SimHome"), R.id.dhcp_tv));
        address(w, false, "192.0.2.300", R.string.wifi_set_failed);
        address(w, false, "192.0.2.60", R.string.wifi_set_success);
        WiFiDetailActivity again = detail(reopen(w), "SimHome");
        assertEquals(w.getString(R.string.str_static_ip), text(again, R.id.dhcp_tv));
        assertEquals("192.0.2.60", text(again, R.id.wifi_ip_et));
        address(w, true, "", R.string.wifi_set_success);
    }

    @Test
    public void ethernetScreenSwitchesToAStaticAddressAndBack() throws Exception {
        SettingEthernetActivity e = loaded(row(OLD, R.string.setting_ethernet));
        assertEquals(e.getString(R.string.setting_dhcp), text(e, R.id.dhcp_tv));
        assertEquals("127.0.0.1", text(e, R.id.eth_ip_et));
        click(e, R.id.dhcp_lay);
        assertEquals(View.VISIBLE, e.findViewById(R.id.static_ip_lay).getVisibility());
        type(e, R.id.eth_ip_et, "192.0.2.70");
        type(e, R.id.eth_netmask_et, "255.255.255.0");
        saved(e, R.id.save_configuration, R.string.eth_setparams_ok);
        e = loaded(reopen(e));
        assertEquals(e.getString(R.string.str_static_ip), text(e, R.id.dhcp_tv));
        assertEquals("192.0.2.70", text(e, R.id.eth_ip_et));
        click(e, R.id.dhcp_lay);
        saved(e, R.id.save_configuration, R.string.eth_setparams_ok);
    }

    @Test
    public void mobileNetworkScreenShowsTheCard() throws Exception {
        SettingMobileNetworkActivity m = row(LTE, R.string.setting_3g4g);
        until("card", () -> text(m, R.id.mobile_iccid_tv).equals("89860000000000000301") && text(m, R.id.mobile_signal_tv).equals("71%"));
    }

    @Test
    public void rechargeNeedsAnAccountAndOpensTheCardsPage() throws Exception {
        connect(LTE);
        tapRow(hub(LTE), R.string.setting_4g_charge);
        assertEquals("请先登录服务器", message());
        signIn();
        System.setProperty("lu.recharge.url", "http://recharge.example/pay?iccid=%s");
        assertTrue(login(LTE, 3000));
        CameraParamsBean cpb = BridgeService.getCameraBean(LTE);
        until("card number", () -> cpb.getCustomICCID() != null);
        SettingActivity hub = hub(LTE);
        tapRow(hub, R.string.setting_4g_charge);
        Intent page = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://recharge.example/pay?iccid=89860000000000000301", page.getDataString());
    }

    @Test
    public void firmwareScreenShowsTheVersions() throws Exception {
        FirmwareVersionActivity fw = row(CAM, R.string.setting_version);
        until("versions", () -> text(fw, R.id.fw_kernel_tv).length() > 0);
        assertEquals("SIM-IPC-2M", text(fw, R.id.fw_model_tv));
        assertEquals("230105", text(fw, R.id.fw_app_ver_tv));
        assertEquals("2301011200.3", text(fw, R.id.fw_sys_ver_tv));
        assertEquals("Linux-4.9 (simulated)", text(fw, R.id.fw_kernel_tv));
    }
}
