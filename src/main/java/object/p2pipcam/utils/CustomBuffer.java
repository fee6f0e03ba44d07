package object.p2pipcam.utils;

import java.util.LinkedList;

/**
 * First-in first-out queue of audio blocks, filled by the stream callbacks and emptied by the
 * AudioPlayer thread. Every method locks the queue, so any thread may call it.
 */
public class CustomBuffer {

    private final LinkedList<CustomBufferData> mList = new LinkedList<CustomBufferData>();

    public CustomBuffer() {
    }

    /**
     * A block without data or head is not queued.
     */
    public synchronized boolean addData(CustomBufferData data) {
        if (data == null || data.data == null || data.head == null) {
            return false;
        }
        mList.addLast(data);
        return true;
    }

    /**
     * Takes the oldest block, or returns null when the queue is empty.
     */
    public synchronized CustomBufferData RemoveData() {
        if (mList.isEmpty()) {
            return null;
        }
        return mList.removeFirst();
    }

    public synchronized void ClearAll() {
        mList.clear();
    }
}
