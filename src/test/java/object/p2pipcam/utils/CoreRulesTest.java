package object.p2pipcam.utils;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.vallavo.p2pclient.LuDeviceStateCenter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device states and their broadcast. */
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
}
