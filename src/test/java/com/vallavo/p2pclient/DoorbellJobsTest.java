package com.vallavo.p2pclient;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.Ringtone;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.vallavo.p2pclient.Login.LoginActivity;
import com.vallavo.p2pclient.Login.RegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import fenzhi.nativecaller.NativeCaller;
import object.p2pipcam.dialog.LuDoorbellHistoryDialog;
import stubserver.AccountServerStub;
import stubserver.ServerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The doorbell: its call screen (LuDoorbellLiveActivity), a ring from the doorbell, and its message history. */
public class DoorbellJobsTest extends MediaJobTest {

    @Before
    public void ringToneHeard() {
        // The phone is not on silent, and Robolectric's player needs to know the ring tone's length.
        AudioManager audio = app().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse("android.resource://" + app().getPackageName() + "/raw/" + 0x7f0f0001)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** An account holding the doorbell, logged in on the login screen: the main screen it opens, with the doorbell online. */
    private static MainActivity login() throws Exception {
        ServerState.Account account = new ServerState.Account();
        account.uid = 20016;
        account.passport = "door@sim.test";
        account.password = RegisterActivity.md5("pass1234");
        ServerState.Binding door = new ServerState.Binding();
        door.id = 9016;
        door.name = "Front door";
        door.password = "door1234";
        account.devices.put(DOOR, door);
        ServerState.Device known = new ServerState.Device();    // the server knows it is a doorbell
        known.did = DOOR;
        known.devType = "doorbell";
        AccountServerStub.state.devices.put(DOOR, known);
        AccountServerStub.state.accounts.put(account.passport, account);
        LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class)).get();
        ((EditText) login.findViewById(R.id.login_user)).setText(account.passport);
        ((EditText) login.findViewById(R.id.login_password)).setText("pass1234");
        login.findViewById(R.id.bt_login).performClick();
        Intent[] next = new Intent[1];
        waitFor("the main screen", 10000, () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        MainActivity main = launch(MainActivity.class, next[0]).get();
        waitFor("the doorbell online", 10000, () -> BridgeService.mSelf.getCamera(DOOR) != null && BridgeService.mSelf.getCamera(DOOR).getStatus() == 2);
        return main;
    }

    private static Ringtone ringing(LuDoorbellLiveActivity a) throws Exception {
        waitFor("the ring tone", 5000, () -> a.mRingtone != null && a.mRingtone.isPlaying());
        return a.mRingtone;
    }

    @Test
    public void aPressOnTheDoorbellRingsThePhone() throws Exception {
        MainActivity main = login();
        NativeCaller.simulateDoorbellPress(DOOR);
        Intent[] call = new Intent[1];
        waitFor("the call screen", 10000, () -> {
            Intent i = shadowOf(main).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(LuDoorbellLiveActivity.class.getName())) {
                call[0] = i;
            }
            return call[0] != null;
        });
        assertEquals(DOOR, call[0].getStringExtra("devid"));
        assertTrue(call[0].getBooleanExtra("isCallingMode", false));
        LuDoorbellLiveActivity a = launch(LuDoorbellLiveActivity.class, call[0]).get();
        ringing(a);
        assertEquals("Front door", text(root(a), R.id.title_textview));
        assertTrue(shown(a, R.id.accept_video_btn) && shown(a, R.id.accept_audio_btn));
        Start.show(a);
    }

    @Test
    public void theCallIsAnsweredWithVideoAndSoundThenTheUserTalks() throws Exception {
        devices(DOOR);
        Intent it = new Intent(app(), LuDoorbellLiveActivity.class).putExtra("devid", DOOR).putExtra("isCallingMode", true);
        LuDoorbellLiveActivity a = launch(LuDoorbellLiveActivity.class, it).get();
        Ringtone ring = ringing(a);
        Map<AudioTrack, int[]> played = speaker(0);
        click(a.findViewById(R.id.accept_video_btn));
        assertTrue(!ring.isPlaying());
        assertEquals(a.getString(R.string.doorbell_accept_video_title), text(root(a), R.id.title_textview));
        waitFor("the doorbell's picture, sound and battery", 15000, () -> a.mDispMan.getBitmapFromKeyFrame(false) != null && loud(played) > 8000
                && !shown(a, R.id.connect_layout) && "78".equals(text(root(a), R.id.battery_textview)));    // 3900 of 5000 mAh
        assertEquals(1280, a.mDispMan.getBitmapFromKeyFrame(false).getWidth());
        Start.show(a);

        View speak = a.findViewById(R.id.speak_btn);
        microphone();
        touch(speak, MotionEvent.ACTION_DOWN);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        touch(speak, MotionEvent.ACTION_UP);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(a.findViewById(R.id.listen_btn1));    // sound off while talking
        touch(speak, MotionEvent.ACTION_DOWN);
        assertTrue(shown(a, R.id.speak_layout));
        Thread.sleep(600);
        touch(speak, MotionEvent.ACTION_UP);
        // With the sound on again, the doorbell's microphone hears what its speaker played.
        Map<AudioTrack, int[]> voice = speaker(8000);
        click(a.findViewById(R.id.listen_btn1));
        waitFor("the user's voice from the doorbell", 5000, () -> loud(voice) > 1000);
        click(a.findViewById(R.id.hangup_btn));
        assertTrue(a.isFinishing());
    }

    /** A doorbell clip as the doorbell uploads it: stream header, its pictures (frame type 31) and its sound (A-law). */
    private static byte[] clip(long utcSeconds, int... colours) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteBuffer.allocate(13).put("JKVS".getBytes()).put((byte) 1).putInt((int) utcSeconds).array(), 0, 13);
        for (int i = 0; i <= colours.length; i++) {
            byte[] data = new byte[4000];
            if (i < colours.length) {
                Bitmap picture = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
                picture.eraseColor(colours[i]);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                picture.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
                data = jpeg.toByteArray();
            }
            out.write(ByteBuffer.allocate(14).putLong(i * 500000L).put((byte) (i < colours.length ? 31 : 22)).put((byte) 0).putInt(data.length).array(), 0, 14);
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    @Test
    public void aDoorbellMessagePlaysItsPicturesAndSound() throws Exception {
        login();
        long t = System.currentTimeMillis() / 1000 - 600;
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        AccountServerStub.state.addReport(DOOR, "DoorbellKey", utc.format(new Date(t * 1000)), "0.0", "");
        AccountServerStub.state.addMedia(DOOR, 0, 4, t - 2, t + 8, clip(t - 2, 0xFF3070FF, 0xFFFF2020));

        Intent it = new Intent(app(), LuDoorbellHistoryActivity.class).putExtra("cameraid", DOOR);
        LuDoorbellHistoryActivity history = launch(LuDoorbellHistoryActivity.class, it).get();
        ListView list = history.findViewById(R.id.listView1);
        waitFor("the message", 10000, () -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("the message's clip", 15000, () -> ShadowDialog.getLatestDialog() instanceof LuDoorbellHistoryDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        idle();
        assertTrue(((ImageView) d.findViewById(R.id.lu_doorbell_image)).getDrawable() != null);
        assertEquals(text(list.getChildAt(0), R.id.lu_alarm_time_tv), text(d.getWindow().getDecorView(), R.id.lu_doorbell_time));
        File[] files = history.getExternalFilesDir("ipcam/doorbell").listFiles();
        Arrays.sort(files);
        assertEquals(3, files.length);    // the sound the dialog plays, then the two pictures
        assertTrue(files[0].getName().endsWith(".g711a") && files[0].length() == 4000);
        Start.show(history);
    }
}
