/*
 * Stand-in for voice.decoder.DataDecoder of a sound-wave Wi-Fi set-up SDK that no registry serves.
 * The app only hands it the StringEncoder that turns received bytes back into text.
 */
package voice.decoder;

import voice.StringEncoder;

public class DataDecoder {
    private static StringEncoder sStringDecoder;

    public static void setStringDecoder(StringEncoder decoder) {
        sStringDecoder = decoder;
    }
}
