/*
 * Stand-in for the USB accessory (maker "JKSX") whose video AoaVideoActivity shows: a board on
 * the phone's USB port that cannot be had here. It serves its side of the link (in place of the
 * USB bulk pipe) with the message protocol the app reads: a 16-byte header (AA BB CC DD, type,
 * sequence, 16-bit payload length, two 32-bit parameters, all big-endian) and a payload. It
 * answers heartbeats (7 -> 8); after the app opens a session (1) it answers the app's frame
 * requests (3) with frames (4): a 16-byte frame header (channel, codec, 16-bit consume time,
 * complete flag, 32-bit pts, 24-bit frame number, 32-bit size) and the frame, cut into pieces of
 * at most PACKET bytes (param1 the whole length, param2 the piece's offset) when it is longer,
 * one piece a request. Closing the session (2) stops the frames. The frames are the device
 * stand-in's own (see SimMedia), a picture of SIZE at FPS frames a second.
 */
package fenzhi.nativecaller;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public final class SimAccessory {
    private static final int OPEN = 1, CLOSE = 2, FRAME_REQUEST = 3, FRAME = 4, HEARTBEAT = 7, HEARTBEAT_ACK = 8;
    private static final int PACKET = 16384, FPS = 15;
    private static final int[] SIZE = {1280, 720};
    private static final String SERIAL = "JKSX-000001";

    private final SocketChannel link;
    private int seq, frameNo;
    private boolean open;
    private byte[] frame;               // frame header and frame now being sent
    private int sent;
    private long nextFrameAt;

    private SimAccessory(SocketChannel link) {
        this.link = link;
    }

    /** Serves the accessory's side of link on a thread of its own until the link closes. */
    public static void serve(SocketChannel link) {
        final SimAccessory acc = new SimAccessory(link);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                acc.run();
            }
        }, "sim-accessory");
        t.setDaemon(true);
        t.start();
    }

    private void run() {
        ByteBuffer head = ByteBuffer.allocate(16);
        try {
            while (true) {
                head.clear();
                while (head.hasRemaining())
                    if (link.read(head) < 0)
                        return;
                if ((head.getInt(0)) != 0xAABBCCDD)
                    continue;
                int type = head.get(4), len = head.getShort(6) & 0xFFFF;
                if (len > 0)
                    skip(len);
                if (type == HEARTBEAT)
                    send(HEARTBEAT_ACK, 0, 0, null, 0, 0);
                else if (type == OPEN || type == CLOSE)
                    open = type == OPEN;
                else if (type == FRAME_REQUEST && open)
                    sendPiece();
            }
        } catch (IOException e) {
            // the link closed
        }
    }

    private void skip(int len) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(len);
        while (b.hasRemaining())
            if (link.read(b) < 0)
                throw new IOException("closed");
    }

    /** The next piece of the frame being sent, or the first of a new frame once one is due. */
    private void sendPiece() throws IOException {
        if (frame == null || sent >= frame.length) {
            long now = System.currentTimeMillis();
            if (now < nextFrameAt)
                return;
            nextFrameAt = now + 1000 / FPS;
            byte[] f = SimMedia.encode(SERIAL, SimMedia.VENC_H264, SIZE[0], SIZE[1], now, SimMedia.MARK_LIVE, 0, null);
            int consumed = (int) (System.currentTimeMillis() - now);
            ByteBuffer b = ByteBuffer.allocate(16 + f.length);
            b.put((byte) 0).put((byte) SimMedia.VENC_H264).putShort((short) consumed).put((byte) 1).putInt((int) now);
            b.put((byte) (frameNo >> 16)).put((byte) (frameNo >> 8)).put((byte) frameNo).putInt(f.length).put(f);
            frameNo++;
            frame = b.array();
            sent = 0;
        }
        int n = Math.min(PACKET, frame.length - sent);
        if (frame.length <= PACKET)
            send(FRAME, n, n, frame, 0, n);
        else
            send(FRAME, frame.length, sent, frame, sent, n);
        sent += n;
    }

    private void send(int type, int param1, int param2, byte[] data, int off, int len) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(16 + len);
        b.putInt(0xAABBCCDD).put((byte) type).put((byte) seq++).putShort((short) len).putInt(param1).putInt(param2);
        if (len > 0)
            b.put(data, off, len);
        b.flip();
        while (b.hasRemaining())
            link.write(b);
    }
}
