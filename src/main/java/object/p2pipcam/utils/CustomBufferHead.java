package object.p2pipcam.utils;

/**
 * Head of one audio block in a CustomBuffer. Callers write 0x00FF00FF into startcode and the number
 * of valid bytes of the block's data into length.
 */
public class CustomBufferHead {
    public int startcode;
    public int length;

    public CustomBufferHead() {
    }
}
