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
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Login state and region, the date formats the screens exchange, device states. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void loginStateAndRegionAreKept() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(0, LuDefaultSetting.getLoginState(c));
        assertNull(LuDefaultSetting.getLoginRegion(c));
        assertTrue(LuDefaultSetting.isNeedShowPrivacy(c));
        LuDefaultSetting.setLoginState(c, 2);
        LuDefaultSetting.setLoginRegion(c, "Europe");
        assertEquals(2, LuDefaultSetting.getLoginState(c));
        assertEquals("Europe", LuDefaultSetting.getLoginRegion(c));
    }

    @Test
    public void datesGoToTextAndBack() {
        Date d = DateUtil.parseStrToDate("2024-05-02 10:07:09", "yyyy-MM-dd HH:mm:ss");
        assertEquals("2024-05-02_10_07_09", DateUtil.parseDateToStr(d, "yyyy-MM-dd_HH_mm_ss"));
        assertEquals("20240502", DateUtil.parseDateToStr(d, "yyyyMMdd"));
        assertEquals("100709", DateUtil.parseDateToStr(d, "HHmmss"));
        assertEquals(d, DateUtil.parseStrToDate("20240502100709", "yyyyMMddHHmmss"));
        assertNull(DateUtil.parseStrToDate("2024-05-02", "yyyy-MM-dd HH:mm:ss"));
    }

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
