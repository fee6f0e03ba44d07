package object.p2pipcam.utils;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.vallavo.p2pclient.LuDeviceStateCenter;
import com.vallavo.p2pclient.cloud.LuCloudFileParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device states and their broadcast, and cloud files cut into frames. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void stateChangesAreBroadcast() {
        Context c = RuntimeEnvironment.getApplication();
        final List<String> got = new ArrayList<>();
        c.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getStringExtra("devid"));
            }
        }, new IntentFilter("camera_status_change"), Context.RECEIVER_NOT_EXPORTED);
        LuDeviceStateCenter center = LuDeviceStateCenter.getInstance();
        center.initDeviceStateCenter(c);
        assertFalse(center.isOnlineForDevID("AAA-1"));
        center.updateState(2, "AAA-1");
        assertTrue(center.isOnlineForDevID("AAA-1"));
        center.updateState(9, "AAA-1");
        assertEquals(9, center.stateForDevID("AAA-1"));
        center.resetState("AAA-1");
        assertFalse(center.isOnlineForDevID("AAA-1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, got.size());
        assertEquals("AAA-1", got.get(0));
    }

    @Test
    public void cloudFrameSplitSoonAfterTheStreamHeaderIsPlayed() {
        final List<Integer> frames = new ArrayList<>();
        LuCloudFileParser parser = new LuCloudFileParser();
        parser.setInterface(new LuCloudFileParser.LuCloudFileParserInterface() {
            @Override
            public void setVideoData(byte[] data, int videoCodecType, int dataLen, int width, int height, int frameType, long utcTime) {
                frames.add(dataLen);
            }

            @Override
            public void setAudioData(byte[] data, int dataLen, int frameType) {
            }
        });
        parser.isPlaying = true;
        // A 13-byte stream header, then one video frame (type 1) with a 20-byte payload.
        byte[] file = new byte[13 + 14 + 20];
        file[0] = 'J';
        file[1] = 'K';
        file[2] = 'V';
        file[3] = 'S';
        file[13 + 8] = 1;
        file[13 + 13] = 20;
        // The first chunk ends 10 bytes into the frame header.
        parser.handleFileData(Arrays.copyOfRange(file, 0, 23), 23, false);
        byte[] rest = Arrays.copyOfRange(file, 23, file.length);
        parser.handleFileData(rest, rest.length, true);
        assertEquals(Arrays.asList(20), frames);
    }
}
