/*
 * A Handler bound to its own HandlerThread, so posted work runs off the caller's thread.
 * getInstance starts a new uniquely named thread on every call.
 */
package object.p2pipcam.camera;

import android.os.Handler;
import android.os.HandlerThread;

public class LuCameraHandler extends Handler {
    HandlerThread mThread;
    public LuCameraHandler(HandlerThread thd) {
        super(thd.getLooper());
        mThread = thd;
    }

    public static LuCameraHandler getInstance()
    {
        HandlerThread handlerThread = new HandlerThread("LuCameraHandler"+System.currentTimeMillis());
        handlerThread.start();
        return new LuCameraHandler(handlerThread);
    }

    public void release () {
        if(mThread!=null)
        {
            // quitSafely lets messages that are already due run before the looper stops. join then
            // waits for the thread to end, and mThread is cleared only if the join is not
            // interrupted.
            mThread.quitSafely();
            try {
                mThread.join();
                mThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
