/*
 * Stand-in for voice.decoder.VoiceRecognizer of a sound-wave Wi-Fi set-up SDK that no registry
 * serves. The app only declares a field of this type and never listens, so it has no members.
 */
package voice.decoder;

public class VoiceRecognizer {
}
