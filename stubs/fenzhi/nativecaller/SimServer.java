/*
 * Part of the stand-in for the device SDK fenzhi.nativecaller.NativeCaller (see NativeCaller.java):
 * its device server (IPCNetDevServ*), with which the phone serves as a device itself. In this one
 * process the only viewer is the app: a session the app starts to the served DID logs in from the
 * served info, the viewer's video requests reach the serving side by onDevServCmdResult (1 open
 * stream, 2 close stream, 3 session ended), and the frames the serving side sends for a stream
 * reach the viewer by CallBack_H264Data, as a simulated device's own frames do.
 */
package fenzhi.nativecaller;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static fenzhi.nativecaller.SimDevice.o;

final class SimServer {
    static final int CMD_OPEN_STREAM = 1, CMD_CLOSE_STREAM = 2, CMD_SESSION_ENDED = 3;

    private final ScheduledExecutorService q = Executors.newSingleThreadScheduledExecutor(SimDevice.daemon("sim-devserv"));

    // state, guarded by this
    private String uid, pwd;                                     // uid null: not serving
    private JSONArray inputs = new JSONArray();                 // replaced, never changed
    private String sess;                                         // the viewer's session while logged in
    private int sessions, streams;
    private final Map<String, Integer> open = new HashMap<>();   // the viewer's streams: stream id -> input

    synchronized void start(String uid, String pwd) {
        this.uid = uid;
        this.pwd = pwd == null ? "" : pwd;
        inputs = new JSONArray();
        sess = null;
        open.clear();
    }

    /** The viewer's session just drops, as with a device that goes away. */
    synchronized void stop() {
        start(null, null);
    }

    synchronized void setInfo(String json) {
        JSONArray vi = SimDevice.parse(json).optJSONArray("video_input");
        inputs = vi == null ? new JSONArray() : vi;
    }

    private synchronized boolean serves(String did) {
        return uid != null && uid.equals(did);
    }

    // ---------------------------------------------------------------- the viewer (the app's session to the served DID)

    /** Same as a simulated device: the answer comes as 4003 after a moment; a wrong password ends the session. */
    void startSession(final String did, final String password) {
        q.schedule(new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                String ended = null;
                synchronized (SimServer.this) {
                    if (!serves(did))
                        return;
                    if (pwd.equals(password)) {
                        if (sess == null)
                            sess = "viewer-" + (++sessions);
                        answer = o("dev_info", o("devType", "IPC", "FuncList", new JSONArray(), "video_input", inputs));
                    } else {
                        ended = sess;
                        sess = null;
                        open.clear();
                        answer = o("ret", SimDevice.RET_BAD_PASSWORD);
                    }
                }
                if (ended != null)
                    NativeCaller.callback("onDevServCmdResult", ended, CMD_SESSION_ENDED, "{}");
                NativeCaller.callback("JavaCallBackProcessCommand", did, SimDevice.CMD_LOGIN_RESULT, answer.toString());
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    synchronized void stopSession(String did) {
        if (!serves(did) || sess == null)
            return;
        toServer(sess, CMD_SESSION_ENDED, new JSONObject());
        sess = null;
        open.clear();
    }

    /** A stream already open on the input is closed first, as a device restarts an input's stream. */
    synchronized void startVideo(String did, int stream, int vi) {
        if (!serves(did) || sess == null || vi < 0 || vi >= inputs.length())
            return;
        stopVideo(did, vi);
        String id = "vi" + vi + "-" + (++streams);
        open.put(id, vi);
        toServer(sess, CMD_OPEN_STREAM, o("vi", vi, "ch", stream == 0 ? 0 : 1, "stream_id", id, "stream_type", 1));
    }

    synchronized void stopVideo(String did, int vi) {
        if (!serves(did) || sess == null)
            return;
        for (Map.Entry<String, Integer> e : open.entrySet()) {
            if (e.getValue() == vi) {
                open.remove(e.getKey());
                toServer(sess, CMD_CLOSE_STREAM, o("stream_id", e.getKey()));
                return;
            }
        }
    }

    /** Commands to the serving side go out in order on the server's own thread. */
    private void toServer(final String s, final int cmd, final JSONObject param) {
        q.execute(new Runnable() {
            @Override
            public void run() {
                NativeCaller.callback("onDevServCmdResult", s, cmd, param.toString());
            }
        });
    }

    // ---------------------------------------------------------------- the serving side

    /** The serving side ends a stream: its frames no longer reach the viewer. */
    synchronized void closeStream(String s, String streamId) {
        if (s != null && s.equals(sess))
            open.remove(streamId);
    }

    /** A frame for an open stream goes to the viewer as the served device's frame of that input. */
    void frame(String s, String streamId, int codecId, byte[] data, int nType, int len, int frameNo, short frameCount, int w, int h) {
        String did;
        Integer vi;
        synchronized (this) {
            vi = s != null && s.equals(sess) ? open.get(streamId) : null;
            did = uid;
        }
        if (vi != null && data != null)
            NativeCaller.callback("CallBack_H264Data", did, vi, codecId, data, nType, len, frameNo, frameCount, w, h);
    }
}
