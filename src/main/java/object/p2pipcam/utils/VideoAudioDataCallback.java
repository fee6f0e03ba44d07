package object.p2pipcam.utils;

/**
 * Receives the live or playback media of a device from BridgeService.
 */
public interface VideoAudioDataCallback {
    void setVideoData(String did, int index, int camIndex, byte[] data, int dataType, int len, int width, int height, int frameType, long timestamp);

    void setAudioData(int index, byte[] pcm, int len, int param);

    void callBackH264Data(String did, int channel, int codecId, byte[] data, int nType, int len, int width, int height, long timestamp);
}
