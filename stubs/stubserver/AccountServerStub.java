// Stand-in for the maker's account, cloud and push HTTP server (and the app update JSON), which cannot be had here.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's account, cloud and push HTTP server (BridgeService.g_serverAddress and
 * the app update JSON), which cannot be had here. A JDK HttpServer on 127.0.0.1 answers by path
 * whatever host the app names: start() makes this JVM's HTTP proxy point at it
 * (http.proxyHost/http.proxyPort), so the app's own http:// addresses reach it unchanged.
 * The port is the system property stubserver.port, else a free one.
 *
 * Replies are {code, message, data} from the data in {@link #state}. Requests carry
 * Base64(BridgeService.getUserAuthStr()) in the "Authorization" header (see HttpUtils); its token
 * must be the account's current log-in token, else the reply is code 401.
 * Sign-in is a plain stand-in: accounts registered here, passwords compared as the app sends them.
 * Verification codes are not mailed: they go to state.outbox. Billing is a plain stand-in that
 * answers unpaid: no plans, no valid cards, orders refused; a paid cloud service exists only where
 * a test set ServerState.Device.cloudStorage.
 */
public class AccountServerStub {
    public static volatile ServerState state = new ServerState();

    private static HttpServer server;

    /** Starts the server once, points this JVM's HTTP proxy at it and returns its port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            int port = Integer.getInteger("stubserver.port", 0);
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", AccountServerStub::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "AccountServerStub");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    /** One reply: HTTP status, content type and body. */
    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            JSONObject body = new JSONObject();
            String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
            if (text.length() > 0) {
                body = new JSONObject(text);
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            ServerState st = state;
            synchronized (st) {
                reply = route(st, method, path, query, body, ex.getRequestHeaders().getFirst("Authorization"), host);
            }
        } catch (JSONException | RuntimeException e) {
            reply = json(400, 400, "bad.request", null);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static Reply route(ServerState st, String method, String path, Map<String, String> q, JSONObject b,
                               String auth, String host) throws JSONException {
        if (path.endsWith("/update.json")) {
            return st.updateInfo == null ? notFound()
                    : new Reply(200, "application/json;charset=utf-8", st.updateInfo.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/media/file/")) {
            ServerState.Media m = findMedia(st, Long.parseLong(path.substring("/media/file/".length())));
            return m == null ? notFound() : new Reply(200, "application/octet-stream", m.data);
        }
        switch (path) {
            case "/passport/login":
                return login(st, b);
            case "/passport/registerCode":
                return sendCode(st, b, true);
            case "/passport/resetCode":
                return sendCode(st, b, false);
            case "/passport/register":
                return register(st, b);
            case "/passport/resetPassword":
                return resetPassword(st, b);
        }
        if (!path.startsWith("/passport/") && !path.startsWith("/device/") && !path.startsWith("/push/")
                && !path.startsWith("/wallet/")) {
            return notFound();
        }
        ServerState.Account a = st.accountForToken(tokenOf(auth));
        if (a == null) {
            return fail(401, "token.invalid");
        }
        String did = q.containsKey("did") ? q.get("did") : b.optString("did", null);
        ServerState.Binding bound = did == null ? null : a.devices.get(did);
        switch (path) {
            case "/passport/updatePassword":
                if (!b.optString("oldPassword").equals(a.password)) {
                    return fail(400, "incorrect.username.or.password");
                }
                a.password = b.getString("newPassword");
                return ok(null);
            case "/passport/logoff":
                if (!b.optString("password").equals(a.password)) {
                    return fail(400, "incorrect.username.or.password");
                }
                st.accounts.remove(a.passport);
                return ok(null);
            case "/passport/deviceToken":
                a.pushTokens.put(b.getInt("type"), b);
                return ok(null);
            case "/passport/push": {
                JSONObject p = new JSONObject();
                p.put("uid", a.uid);
                p.put("title", q.get("title"));
                p.put("content", q.get("content"));
                p.put("extra", q.get("extra"));
                st.pushes.add(p);
                return ok(null);
            }
            case "/push/status":
                return ok(new JSONObject().put("status", a.pushStatus));
            case "/push/switch":
                a.pushStatus = b.getInt("status");
                return ok(null);
            case "/device/list":
                return deviceList(st, a, q);
            case "/device/bind": {
                if (bound != null) {
                    return fail(400, "bind.repeat");
                }
                st.device(did);
                ServerState.Binding nb = new ServerState.Binding();
                nb.id = st.nextId();
                nb.name = b.optString("name", did);
                nb.password = b.optString("password", "");
                a.devices.put(did, nb);
                return ok(null);
            }
            case "/device/unbind":
                if (bound == null) {
                    return fail(400, "unbind.repeat");
                }
                a.devices.remove(did);
                return ok(null);
            case "/wallet/card/check":
                return ok(new JSONObject().put("valid", false).put("use", false));
            case "/wallet/card/active":
                return fail(400, "card.is.not.exist");
            case "/wallet/good/cloudStorage/goodList":
                return ok(new JSONArray());
            case "/wallet/order":
                return fail(400, "good.is.not.exist");
            case "/wallet/order/acquire":
                for (String d : a.devices.keySet()) {
                    for (JSONObject o : st.device(d).orders) {
                        if (o.optString("appOrderId").equals(b.optString("appOrderId"))) {
                            return ok(o);
                        }
                    }
                }
                return fail(400, "order.is.not.exist");
        }
        if (!path.startsWith("/device/") && !path.startsWith("/wallet/")) {
            return notFound();
        }
        if (bound == null) {
            return fail(400, "device.is.not.bound");
        }
        ServerState.Device dev = st.device(did);
        switch (path) {
            case "/device/info":
                return ok(record(dev, bound));
            case "/device/modify":
                if (b.has("cloudStorageStatus")) {
                    if (dev.cloudStorage == null) {
                        return fail(400, "cloud.storage.not.active");
                    }
                    dev.cloudStorage.put("status", b.getInt("cloudStorageStatus"));
                }
                if (b.has("password")) {
                    bound.password = b.getString("password");
                }
                if (b.has("name")) {
                    bound.name = b.getString("name");
                }
                if (b.has("userCustomJson")) {
                    bound.userCustomJson = b.getJSONObject("userCustomJson");
                }
                return ok(null);
            case "/device/report/descList": {
                int size = Integer.parseInt(q.getOrDefault("pageSize", "100"));
                long before = q.containsKey("id") ? Long.parseLong(q.get("id")) : Long.MAX_VALUE;
                JSONArray arr = new JSONArray();
                for (int i = dev.reports.size() - 1; i >= 0 && arr.length() < size; i--) {
                    if (dev.reports.get(i).getLong("id") < before) {
                        arr.put(dev.reports.get(i));
                    }
                }
                return ok(arr);
            }
            case "/device/media/list": {
                JSONArray list = new JSONArray();
                for (ServerState.Media m : matchingMedia(dev, q.get("fileType"), q.get("label"), q.get("startTime"), q.get("endTime"))) {
                    list.put(new JSONObject().put("url", "http://" + host + "/media/file/" + m.id)
                            .put("startTime", m.startTime).put("endTime", m.endTime)
                            .put("label", m.label).put("fileType", m.fileType));
                }
                return ok(new JSONObject().put("list", list));
            }
            case "/device/media/remove":
                dev.media.removeAll(matchingMedia(dev, b.optString("fileType", null), b.optString("label", null),
                        b.optString("startTime", null), b.optString("endTime", null)));
                return ok(null);
            case "/wallet/order/cloudStorage/detailList":
                return ok(new JSONArray(dev.orders));
        }
        return notFound();
    }

    private static Reply login(ServerState st, JSONObject b) throws JSONException {
        String passport = b.optString("passport");
        if (passport.length() == 0) {
            return fail(400, "passport.is.empty");
        }
        ServerState.Account a = st.accounts.get(passport);
        if (a == null) {
            return fail(400, "account.has.not.been.registered");
        }
        if (!a.password.equals(b.optString("password"))) {
            return fail(400, "incorrect.username.or.password");
        }
        a.token = st.randomHex(32);
        a.issueTime = System.currentTimeMillis();
        return ok(new JSONObject().put("token", a.token).put("uid", a.uid).put("issueTime", a.issueTime));
    }

    /** Checks the address's form for its passportType (2 mail, 3 phone); null when fine. */
    private static Reply checkAddress(JSONObject b) {
        String v = b.optString("mapValue");
        if (b.optInt("passportType") == 2) {
            return v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? null : fail(400, "invalid.email");
        }
        return v.matches("\\+?\\d{5,15}") ? null : fail(400, "invalid.account");
    }

    private static Reply registered(JSONObject b) {
        return fail(400, b.optInt("passportType") == 2 ? "email.has.been.registered" : "account.has.been.registered");
    }

    private static Reply sendCode(ServerState st, JSONObject b, boolean forRegister) {
        Reply bad = checkAddress(b);
        if (bad != null) {
            return bad;
        }
        String to = b.optString("mapValue");
        boolean known = st.accounts.containsKey(to);
        if (forRegister && known) {
            return registered(b);
        }
        if (!forRegister && !known) {
            return fail(400, "account.has.not.been.registered");
        }
        String key = (forRegister ? "register:" : "reset:") + to;
        Long last = st.codeTimes.get(key);
        long now = System.currentTimeMillis();
        if (last != null && now - last < 60000) {
            return fail(400, "please.get.the.verification.code.later");
        }
        String code = st.randomDigits(6);
        st.codes.put(key, code);
        st.codeTimes.put(key, now);
        st.outbox.add(new ServerState.OutMessage(to, "Your verification code is " + code, code));
        return ok(null);
    }

    private static Reply checkCode(ServerState st, String key, JSONObject b) {
        String code = st.codes.get(key);
        if (code == null) {
            return fail(400, "please.get.the.verification.code.first");
        }
        return code.equals(b.optString("code")) ? null : fail(400, "verification.code.error");
    }

    private static Reply register(ServerState st, JSONObject b) throws JSONException {
        Reply bad = checkAddress(b);
        if (bad == null) {
            bad = checkCode(st, "register:" + b.optString("mapValue"), b);
        }
        if (bad != null) {
            return bad;
        }
        String passport = b.optString("passport", b.optString("mapValue"));
        if (st.accounts.containsKey(passport)) {
            return registered(b);
        }
        st.codes.remove("register:" + b.optString("mapValue"));
        st.newAccount(passport, b.getString("password"));
        return ok(null);
    }

    private static Reply resetPassword(ServerState st, JSONObject b) throws JSONException {
        String to = b.optString("mapValue");
        ServerState.Account a = st.accounts.get(to);
        if (a == null) {
            return fail(400, "account.has.not.been.registered");
        }
        Reply bad = checkCode(st, "reset:" + to, b);
        if (bad != null) {
            return bad;
        }
        st.codes.remove("reset:" + to);
        a.password = b.getString("newPassword");
        return ok(null);
    }

    private static Reply deviceList(ServerState st, ServerState.Account a, Map<String, String> q) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        for (Map.Entry<String, ServerState.Binding> e : a.devices.entrySet()) {
            all.add(record(st.device(e.getKey()), e.getValue()));
        }
        int from = 0;
        int to = all.size();
        if (q.containsKey("page") && q.containsKey("pageSize")) {
            int size = Integer.parseInt(q.get("pageSize"));
            from = Math.min(all.size(), (Integer.parseInt(q.get("page")) - 1) * size);
            to = Math.min(all.size(), from + size);
        }
        return ok(new JSONArray(all.subList(from, to)));
    }

    /** A device as /device/list and /device/info give it. */
    private static JSONObject record(ServerState.Device d, ServerState.Binding bnd) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", bnd.id);
        o.put("did", d.did);
        o.put("name", bnd.name);
        o.put("password", bnd.password);
        o.put("customJson", d.customJson == null ? JSONObject.NULL : d.customJson);
        o.put("userCustomJson", bnd.userCustomJson == null ? JSONObject.NULL : bnd.userCustomJson);
        o.put("devType", d.devType == null ? JSONObject.NULL : d.devType);
        o.put("cloudStorage", d.cloudStorage == null ? JSONObject.NULL : d.cloudStorage);
        o.put("secret", d.secret);
        o.put("supportCloud", d.supportCloud);
        return o;
    }

    /** Files of a type and label (label 0: any) that overlap [start, end], by start time. */
    private static List<ServerState.Media> matchingMedia(ServerState.Device dev, String fileType, String label,
                                                         String start, String end) {
        int type = Integer.parseInt(fileType);
        int lab = label == null ? 0 : Integer.parseInt(label);
        long s = Long.parseLong(start);
        long e = Long.parseLong(end);
        List<ServerState.Media> out = new ArrayList<>();
        for (ServerState.Media m : dev.media) {
            if (m.fileType == type && (lab == 0 || m.label == lab) && m.startTime <= e && m.endTime >= s) {
                out.add(m);
            }
        }
        Collections.sort(out, (x, y) -> Long.compare(x.startTime, y.startTime));
        return out;
    }

    private static ServerState.Media findMedia(ServerState st, long id) {
        for (ServerState.Device d : st.devices.values()) {
            for (ServerState.Media m : d.media) {
                if (m.id == id) {
                    return m;
                }
            }
        }
        return null;
    }

    private static String tokenOf(String auth) {
        if (auth == null) {
            return null;
        }
        try {
            return new JSONObject(new String(Base64.getDecoder().decode(auth.trim()), StandardCharsets.UTF_8))
                    .optString("token", null);
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private static Reply ok(Object data) {
        return json(200, 200, null, data);
    }

    private static Reply fail(int code, String message) {
        return json(200, code, message, null);
    }

    private static Reply notFound() {
        return json(404, 404, "not.found", null);
    }

    private static Reply json(int status, int code, String message, Object data) {
        JSONObject o = new JSONObject();
        try {
            o.put("code", code);
            o.put("message", message == null ? JSONObject.NULL : message);
            o.put("data", data == null ? JSONObject.NULL : data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(status, "application/json;charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                q.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
            }
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
