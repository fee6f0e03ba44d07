/*
 * Stand-in for voice.encoder.VoicePlayerListener of a sound-wave Wi-Fi set-up SDK that no registry
 * serves: told when VoicePlayer starts and ends playing.
 */
package voice.encoder;

public interface VoicePlayerListener {
    void onPlayStart(VoicePlayer player);

    void onPlayEnd(VoicePlayer player);
}
