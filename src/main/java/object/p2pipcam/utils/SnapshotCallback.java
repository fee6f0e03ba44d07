package object.p2pipcam.utils;

/**
 * Receives the picture a device sends after a snapshot request.
 */
public interface SnapshotCallback {
    void OnSnapshot(String did, int type, byte[] data, int len);
}
