/*
 * Stand-in for voice.decoder.DataDecoder of a sound-wave Wi-Fi set-up SDK that no registry serves.
 * The app hands it the StringEncoder that turns received bytes back into text; this stand-in
 * receives nothing, so it keeps none.
 */
package voice.decoder;

import voice.StringEncoder;

public class DataDecoder {
    public static void setStringDecoder(StringEncoder decoder) {
    }
}
