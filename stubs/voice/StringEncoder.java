/*
 * Stand-in for voice.StringEncoder of a sound-wave Wi-Fi set-up SDK that no registry serves. Turns
 * the texts to be sent into bytes and back; the app passes its own (UTF-8) to DataEncoder and
 * DataDecoder.
 */
package voice;

public interface StringEncoder {
    byte[] string2Bytes(String string);

    String bytes2String(byte[] dataBuf, int off, int len);
}
