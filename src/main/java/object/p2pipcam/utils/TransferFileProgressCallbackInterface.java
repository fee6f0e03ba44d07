package object.p2pipcam.utils;

/**
 * Progress of a file transfer from a device. progress is a percentage; 100 means the file at
 * localPath is complete.
 */
public interface TransferFileProgressCallbackInterface {
    void TransferFileProgressCallback(String did, int fileType, int fileHandle, String localPath, int progress, int size);
}
