// Stand-in for the data kept by the maker's account, cloud and push server (used by AccountServerStub).
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the account/cloud/push server's data (see AccountServerStub): all of it in memory.
 * Code among the tests may read and change it directly, e.g. give a device a paid cloud service by
 * setting {@link Device#cloudStorage}; no request of the app can do that.
 */
public class ServerState {
    /** A user account. password is kept as the app sends it (MD5 hex). */
    public static class Account {
        public int uid;
        public String passport;
        public String password;
        /** The one valid log-in token; a new log-in replaces it (the old one then gets 401). */
        public String token;
        public long issueTime;
        public int pushStatus = 1;
        /** Push tokens the app uploaded (/passport/deviceToken), by token type. */
        public final Map<Integer, JSONObject> pushTokens = new HashMap<>();
        /** Devices bound to this account, by did, in bind order. */
        public final Map<String, Binding> devices = new LinkedHashMap<>();
    }

    /** A device as bound to one account. */
    public static class Binding {
        public long id;
        public String name;
        public String password;
        public JSONObject userCustomJson;
    }

    /** What the server knows of a device, whoever bound it. */
    public static class Device {
        public String did;
        /** "ipc", "doorbell" or null (unknown). */
        public String devType;
        public boolean supportCloud = true;
        public JSONObject customJson = new JSONObject();
        /** Cloud secret, sent on to the device (cmd 1549) while a cloud service is paid. */
        public String secret;
        /**
         * Null while no cloud service is paid, which is all the app itself can reach. A test may
         * set {expire:false, status:0|1, type:1|2|3} to make it paid.
         */
        public JSONObject cloudStorage;
        /** Alarm messages, oldest first; see addReport. */
        public final List<JSONObject> reports = new ArrayList<>();
        /** Cloud files; see addMedia. */
        public final List<Media> media = new ArrayList<>();
        /** Cloud service orders as /wallet/order/cloudStorage/detailList lists them. */
        public final List<JSONObject> orders = new ArrayList<>();
    }

    /** A cloud file (fileType 0 video / 1 image; label 1 normal, 2 motion, 4 doorbell). */
    public static class Media {
        public long id;
        public int fileType;
        public int label;
        public long startTime;
        public long endTime;
        public byte[] data;
    }

    /** A mail or SMS the server sent (verification codes). */
    public static class OutMessage {
        public final String to;
        public final String text;
        public final String code;

        OutMessage(String to, String text, String code) {
            this.to = to;
            this.text = text;
            this.code = code;
        }
    }

    public final Map<String, Account> accounts = new HashMap<>();
    public final Map<String, Device> devices = new HashMap<>();
    /** Verification codes, by "register:" or "reset:" plus the mail address or phone number. */
    public final Map<String, String> codes = new HashMap<>();
    final Map<String, Long> codeTimes = new HashMap<>();
    /** Everything sent out as mail or SMS, oldest first. */
    public final List<OutMessage> outbox = new ArrayList<>();
    /** Push notifications asked for by /passport/push: {uid, title, content, extra}. */
    public final List<JSONObject> pushes = new ArrayList<>();
    /** The app update description served as update.json; null serves none (404). */
    public JSONObject updateInfo;

    private int nextUid = 10001;
    private long nextId = 1;
    private final SecureRandom random = new SecureRandom();

    synchronized Account newAccount(String passport, String password) {
        Account a = new Account();
        a.uid = nextUid++;
        a.passport = passport;
        a.password = password;
        accounts.put(passport, a);
        return a;
    }

    synchronized Account accountForToken(String token) {
        if (token == null || token.length() == 0) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (token.equals(a.token)) {
                return a;
            }
        }
        return null;
    }

    synchronized Device device(String did) {
        Device d = devices.get(did);
        if (d == null) {
            d = new Device();
            d.did = did;
            d.secret = randomHex(16);
            devices.put(did, d);
        }
        return d;
    }

    synchronized long nextId() {
        return nextId++;
    }

    String randomHex(int len) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < len) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    String randomDigits(int len) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < len) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * An alarm message as a device reports it. Item keys: id (message id, rising), did, type
     * ("md", "DoorbellKey", ...), alarmTime ("yyyy-MM-dd HH:mm:ss", UTC), zone (hours east of
     * UTC, e.g. "8.0"), picRes (picture or clip on the device). Returns the item.
     */
    public synchronized JSONObject addReport(String did, String type, String alarmTime, String zone, String picRes) {
        JSONObject item = new JSONObject();
        try {
            item.put("id", nextId());
            item.put("did", did);
            item.put("type", type);
            item.put("alarmTime", alarmTime);
            item.put("zone", zone);
            item.put("picRes", picRes);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        device(did).reports.add(item);
        return item;
    }

    /** A cloud file as a device uploads it (times in Unix seconds). */
    public synchronized Media addMedia(String did, int fileType, int label, long startTime, long endTime, byte[] data) {
        Media m = new Media();
        m.id = nextId();
        m.fileType = fileType;
        m.label = label;
        m.startTime = startTime;
        m.endTime = endTime;
        m.data = data;
        device(did).media.add(m);
        return m;
    }

    /** The newest verification code sent to a mail address or phone number, or null. */
    public synchronized String lastCodeSentTo(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).to.equals(to)) {
                return outbox.get(i).code;
            }
        }
        return null;
    }
}
