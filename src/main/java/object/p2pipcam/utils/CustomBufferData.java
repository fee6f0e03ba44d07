package object.p2pipcam.utils;

/**
 * One audio block of a CustomBuffer: its head, a free int (callers keep the frame timestamp or the
 * channel count there) and the 16-bit PCM bytes.
 */
public class CustomBufferData {
    public CustomBufferHead head;
    public int type;
    public byte[] data;

    public CustomBufferData() {
    }
}
