/*
 * Part of the stand-in for the device SDK fenzhi.nativecaller.NativeCaller (see NativeCaller.java):
 * the Wi-Fi set-up of the simulated device that is in access-point mode, which the app talks to by
 * UDP (AddDeviceBindingActivity). It answers only while the system property ap.device.port is set,
 * on 127.0.0.1 at that port. Each datagram is a 12-byte little-endian header (0x4844, command, body
 * length) and a UTF-8 JSON body: 0x112 is answered by 0x812 {"DID"}, 0x111 {"SSID","Passwd"} by
 * 0x811 {"ret"}, after which the device is on that network and no longer on its access point.
 */
package fenzhi.nativecaller;

import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static fenzhi.nativecaller.SimDevice.o;

final class SimAp extends Thread {
    private static final int START = 0x4844, HEADER = 12;
    private static final int SET_WIFI = 0x111, SET_WIFI_RESP = 0x811, GET_INFO = 0x112, GET_INFO_RESP = 0x812;
    private static SimAp running;
    private final DatagramSocket socket;

    private SimAp(DatagramSocket socket) {
        super("sim-ap");
        setDaemon(true);
        this.socket = socket;
    }

    /** Listens at the port now set (moving there when it changed); without the property nothing listens. */
    static synchronized void ensure() {
        Integer port = Integer.getInteger("ap.device.port");
        if (running != null && !running.socket.isClosed() && port != null && running.socket.getLocalPort() == port)
            return;
        if (running != null)
            running.socket.close();
        running = null;
        if (port == null || port <= 0 || port > 65535)
            return;
        try {
            running = new SimAp(new DatagramSocket(port, InetAddress.getByName("127.0.0.1")));
            running.start();
        } catch (IOException e) {
            System.err.println("NativeCaller stand-in: no access-point responder on port " + port + ": " + e);
        }
    }

    private static SimDevice apDevice() {
        for (SimDevice d : NativeCaller.devices.values())
            if (d.inApMode())
                return d;
        return null;
    }

    @Override
    public void run() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return;
            }
            ByteBuffer in = ByteBuffer.wrap(buf, 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
            if (p.getLength() < HEADER || in.getInt() != START)
                continue;
            int cmd = in.getInt(), len = in.getInt();
            SimDevice d = apDevice();                   // none: no device is on its access point
            if (d == null || len < 0 || len > p.getLength() - HEADER)
                continue;
            JSONObject answer;
            if (cmd == GET_INFO) {
                answer = o("DID", d.did);
            } else if (cmd == SET_WIFI) {
                JSONObject req = SimDevice.parse(new String(buf, HEADER, len, StandardCharsets.UTF_8));
                answer = o("ret", d.join(req.optString("SSID"), req.optString("Passwd")));
            } else {
                continue;
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            ByteBuffer out = ByteBuffer.allocate(HEADER + body.length).order(ByteOrder.LITTLE_ENDIAN);
            out.putInt(START).putInt(cmd == GET_INFO ? GET_INFO_RESP : SET_WIFI_RESP).putInt(body.length).put(body);
            try {
                socket.send(new DatagramPacket(out.array(), out.capacity(), p.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed())
                    return;
            }
        }
    }
}
