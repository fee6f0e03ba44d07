/*
 * Stand-in for voice.encoder.DataEncoder of a sound-wave Wi-Fi set-up SDK that no registry serves.
 * It turns a Wi-Fi name and password into a row of tone indices for VoicePlayer (one index = one
 * frequency of the player's list; the app gives 19).
 *
 * Payload bytes: length of the SSID, the SSID, length of the password, the password, and a check
 * byte (sum of all the bytes before it, modulo 256). Each byte is sent as two 4-bit tones (0-15,
 * high half first). Tone 16 opens the frame and tone 18 closes it; tone 17 stands for "the same
 * tone again", so that no tone follows itself and a listener can tell two equal halves apart.
 */
package voice.encoder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import voice.StringEncoder;

public class DataEncoder {
    public static final int TONE_START = 16;
    public static final int TONE_REPEAT = 17;
    public static final int TONE_END = 18;

    private static StringEncoder sStringEncoder;

    public static void setStringEncoder(StringEncoder encoder) {
        sStringEncoder = encoder;
    }

    public static int[] encodeSSIDWiFi(String ssid, String pwd) {
        byte[] s = toBytes(ssid);
        byte[] p = toBytes(pwd);
        if (s.length > 255 || p.length > 255)
            throw new IllegalArgumentException("SSID or password longer than 255 bytes");

        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(s.length);
        payload.write(s, 0, s.length);
        payload.write(p.length);
        payload.write(p, 0, p.length);
        int sum = 0;
        for (byte b : payload.toByteArray())
            sum += b & 0xFF;
        payload.write(sum & 0xFF);

        byte[] bytes = payload.toByteArray();
        int[] tones = new int[bytes.length * 2 + 2];
        int n = 0;
        tones[n++] = TONE_START;
        int last = TONE_START;
        for (byte b : bytes) {
            int[] halves = {(b >> 4) & 0x0F, b & 0x0F};
            for (int h : halves) {
                int tone = h;
                if (h == last)
                    tone = TONE_REPEAT;
                tones[n++] = tone;
                last = tone == TONE_REPEAT ? -1 : h;
            }
        }
        tones[n] = TONE_END;
        return tones;
    }

    private static byte[] toBytes(String text) {
        if (text == null)
            return new byte[0];
        byte[] bytes = sStringEncoder != null ? sStringEncoder.string2Bytes(text) : null;
        return bytes != null ? bytes : text.getBytes(Charset.forName("UTF-8"));
    }
}
