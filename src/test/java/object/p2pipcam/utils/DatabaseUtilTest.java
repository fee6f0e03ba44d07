package object.p2pipcam.utils;

import static org.junit.Assert.*;

import java.util.ArrayList;

import object.p2pipcam.bean.AlarmLogBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored alarm messages, as the message list uses them. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilTest {
    private DatabaseUtil db;

    @Before
    public void setUp() {
        db = new DatabaseUtil(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void tearDown() {
        db.close();
    }

    private static JSONObject msg(long id, String type, String utc, String zone) throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("alarmTime", utc).put("zone", zone).put("picRes", "/mnt/a" + id + ".i264");
    }

    @Test
    public void messagesAreListedFilteredAndDeleted() throws Exception {
        JSONArray page = new JSONArray().put(msg(10, "md", "2024-05-01 10:00:00", "8.0"))
                .put(msg(11, "DoorbellKey", "2024-05-02 01:30:00", "8.0"))
                .put(msg(12, "md", "2024-05-02 02:00:00", "8.0"));
        db.addMessages(page, "AAA-1");
        db.addMessages(page, "AAA-1");

        ArrayList<AlarmLogBean> all = db.queryMessageForDevid("AAA-1", 100, null, null);
        assertEquals(3, all.size());
        assertEquals(12, all.get(0).msgid);
        // shown in the device's zone: 02:00 UTC at +8 is 10:00 on May 2
        assertEquals("2024-05-02 10:00:00", all.get(0).datetimeStr);
        assertEquals("2024-05-02", all.get(0).dateStr);
        assertTrue(all.get(0).picLocalPath.contains("alarmpic/20240502100000_"));
        assertEquals(2, db.queryMessageForDevid("AAA-1", 2, null, null).size());
        assertEquals(11, db.queryMessageForDevid("AAA-1", 100, "db", null).get(0).msgid);
        assertEquals(1, db.queryMessageForDevid("AAA-1", 100, null, "2024-05-02", 12).size());
        assertEquals("[2024-05-02, 2024-05-01]", db.allValidMessageDate("AAA-1").toString());
        assertEquals(10, db.lastMessageForDevid("AAA-1"));
        assertEquals(-1, db.lastMessageForDevid("BBB-2"));
        assertEquals(2, db.msgCountForDevid("AAA-1", 12));

        db.deleteMessages(all.get(0));
        db.addMessages(page, "AAA-1");
        assertEquals(2, db.queryMessageForDevid("AAA-1", 100, null, null).size());
        assertTrue(db.queryMessageForDevid("BBB-2", 100, null, null).isEmpty());
    }

    @Test
    public void deletingAMessageKeepsTheSameIdOfAnotherDevice() throws Exception {
        JSONArray page = new JSONArray().put(msg(20, "md", "2024-05-03 10:00:00", "8.0"));
        db.addMessages(page, "CCC-3");
        db.addMessages(page, "DDD-4");
        db.deleteMessages(db.queryMessageForDevid("CCC-3", 100, null, null).get(0));
        assertTrue(db.queryMessageForDevid("CCC-3", 100, null, null).isEmpty());
        assertEquals(1, db.queryMessageForDevid("DDD-4", 100, null, null).size());
    }
}
