package object.p2pipcam.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Plain HTTP calls to the account server. The auth string (BridgeService.getUserAuthStr, Base64)
 * goes in the "Authorization" header when given. Failures give "" (callers parse the result as
 * JSON and only catch JSONException).
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";
    private static final int DEFAULT_TIMEOUT = 15000;

    /** POST of a JSON body. */
    public static String submitPostData(String strUrl, String auth, String body, String encoding) {
        return submitPostData(strUrl, auth, body, encoding, DEFAULT_TIMEOUT);
    }

    public static String submitPostData(String strUrl, String auth, String body, String encoding, int timeout) {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(strUrl, auth, encoding, timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=" + encoding);
            byte[] data = (body == null ? "" : body).getBytes(encoding);
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            return readResponse(conn, encoding);
        } catch (IOException e) {
            Log.e(TAG, "POST " + strUrl + " failed: " + e);
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** GET; the url already holds its query. extra, when given, is added to the query. */
    public static String getData(String strUrl, String auth, String extra, String encoding) {
        HttpURLConnection conn = null;
        try {
            if (extra != null) {
                strUrl += (strUrl.indexOf('?') < 0 ? "?" : "&") + extra;
            }
            conn = openConnection(strUrl, auth, encoding, DEFAULT_TIMEOUT);
            conn.setRequestMethod("GET");
            return readResponse(conn, encoding);
        } catch (IOException e) {
            Log.e(TAG, "GET " + strUrl + " failed: " + e);
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static HttpURLConnection openConnection(String strUrl, String auth, String encoding, int timeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(encodeNonAscii(strUrl, encoding)).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept-Charset", encoding);
        if (auth != null) {
            conn.setRequestProperty("Authorization", auth);
        }
        return conn;
    }

    /** Some urls carry plain non-ASCII text in the query; it is sent percent-encoded. */
    private static String encodeNonAscii(String strUrl, String encoding) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strUrl.length(); i++) {
            char c = strUrl.charAt(i);
            if (c > 0x7f || c == ' ') {
                int end = Character.isHighSurrogate(c) && i + 1 < strUrl.length() ? i + 2 : i + 1;
                sb.append(URLEncoder.encode(strUrl.substring(i, end), encoding).replace("+", "%20"));
                i = end - 1;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The body of any reply, also of an error status; "" when there is none. */
    private static String readResponse(HttpURLConnection conn, String encoding) throws IOException {
        int status = conn.getResponseCode();
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        in.close();
        return new String(bos.toByteArray(), encoding);
    }
}
