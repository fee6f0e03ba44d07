package com.vallavo.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.JobTest;
import com.vallavo.p2pclient.Login.LoginActivity;
import com.vallavo.p2pclient.Login.RegisterActivity;
import com.vallavo.p2pclient.PushActivity;
import com.vallavo.p2pclient.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;
import stubserver.AccountServerStub;
import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background service, FCM messages and the push token upload.
 */
public class PushJobsTest extends JobTest {
    static final String GARDEN = "SIMC-000101-CAMAA";

    @Before
    public void freshNotifications() throws Exception {
        // Notifications keeps the first context it is given; an earlier test's is gone.
        Field f = Notifications.class.getDeclaredField("mSelf");
        f.setAccessible(true);
        f.set(null, null);
        // The device list is the phone's own; an earlier test may have logged in.
        if (BridgeService.mSelf.getUserStatus())
            BridgeService.mSelf.logout();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static MyFCMService fcm() {
        return Robolectric.buildService(MyFCMService.class).create().get();
    }

    static RemoteMessage alarm(String did, String title, String body) {
        String report = "{\"did\":\"" + did + "\",\"type\":1}";
        return new RemoteMessage(Collections.singletonMap("deviceReport", report), new RemoteMessage.Notification(title, body));
    }

    @Test
    public void backgroundServiceRunsInForeground() {
        Intent asked = shadowOf(app()).getNextStartedService();
        LuBackgroundService s = Robolectric.buildService(LuBackgroundService.class, asked).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(app().getString(R.string.my_app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PushActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void fcmAlarmMessageShowsNotification() {
        BridgeService.mSelf.addCameraWithoutServer("Garden", GARDEN, "admin", "admin123");
        MyFCMService service = fcm();
        service.onMessageReceived(alarm(GARDEN, "Garden", "Motion detected"));
        // Messages for a device not in the list, or without a notification part, show nothing.
        service.onMessageReceived(alarm("SIMX-000999-NOTME", "Other", "Motion detected"));
        service.onMessageReceived(new RemoteMessage(alarm(GARDEN, "", "").getData(), null));
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Garden", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Motion detected", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PushActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(GARDEN, tap.getStringExtra("devid"));
    }

    @Test
    public void olderAlarmNotificationStillOpensItsOwnDevice() throws Exception {
        String hallway = "SIMC-000102-OLDFW";
        BridgeService.mSelf.addCameraWithoutServer("Garden", GARDEN, "admin", "admin123");
        BridgeService.mSelf.addCameraWithoutServer("Hallway", hallway, "admin", "admin");
        MyFCMService service = fcm();
        service.onMessageReceived(alarm(GARDEN, "Garden", "Motion detected"));
        Thread.sleep(5);
        service.onMessageReceived(alarm(hallway, "Hallway", "Motion detected"));
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification n : shown) {
            String did = "Garden".equals(n.extras.getString(Notification.EXTRA_TITLE)) ? GARDEN : hallway;
            assertFalse(shadowOf(n.contentIntent).isCanceled());
            assertEquals(did, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("devid"));
        }
    }

    @Test
    public void newFcmTokenUploadedOutsideChina() throws Exception {
        ServerState.Account a = new ServerState.Account();
        a.uid = 20001;
        a.passport = "push.user@example.com";
        a.password = RegisterActivity.md5("secret88");
        AccountServerStub.state.accounts.put(a.passport, a);
        LuDefaultSetting.setLoginRegion(app(), "Europe");
        BridgeService.mSelf.updateServerAddress(app());
        assertEquals(200, BridgeService.mSelf.loginServer(a.passport, "secret88"));

        String token = "fcm-" + System.nanoTime();
        fcm().onNewToken(token);
        assertEquals(token, LuDefaultSetting.getFCMToken(app()));
        waitFor("token at the server", 3000, () -> a.pushTokens.get(5) != null && token.equals(a.pushTokens.get(5).optString("deviceToken")));
        JSONObject sent = a.pushTokens.get(5);
        assertEquals(app().getPackageName(), sent.getString("packageName"));

        // In China the FCM token is not sent (that region's push goes another way).
        LuDefaultSetting.setLoginRegion(app(), "China");
        fcm().onNewToken(token + "-cn");
        Thread.sleep(300);
        idle();
        assertEquals(token, a.pushTokens.get(5).optString("deviceToken"));
        assertNull(a.pushTokens.get(1));
        BridgeService.mSelf.logout();
    }

    @Test
    public void chinaLoginUploadsPushTokenRegisteredAtStart() throws Exception {
        String before = LuUtil.mUMengPushToken;
        LuUtil.mUMengPushToken = null;
        try {
            ServerState.Account a = new ServerState.Account();
            a.uid = 20002;
            a.passport = "cn.user@example.com";
            a.password = RegisterActivity.md5("secret88");
            AccountServerStub.state.accounts.put(a.passport, a);
            LuDefaultSetting.setLoginRegion(app(), "China");
            BridgeService.mSelf.updateServerAddress(app());
            // First run: accepting the privacy notice registers the phone for push.
            open(LoginActivity.class, null);
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
            String token = LuUtil.mUMengPushToken;
            assertNotNull(token);
            assertEquals(200, BridgeService.mSelf.loginServer(a.passport, "secret88"));
            waitFor("token at the server", 3000, () -> a.pushTokens.get(1) != null);
            assertEquals(token, a.pushTokens.get(1).getString("deviceToken"));
            assertEquals(PushActivity.class.getName(), a.pushTokens.get(1).getString("miActivity"));
            assertNull(a.pushTokens.get(5));
            BridgeService.mSelf.logout();
        } finally {
            LuUtil.mUMengPushToken = before;
        }
    }
}
