package com.vallavo.p2pclient.cloud;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Downloads cloud files one after another on its own thread. Each file is fetched from its
 * cloudPath into tmpPath, carrying on after the bytes a former download left there, and renamed to
 * localPath when complete (downloadState 2); a file already downloaded is read from localPath. All
 * of the file, from its first byte, is handed in chunks to the model's LuDownloadInterface, the last
 * chunk (and only it) with isFinished true. When the interface returns false, the file is left
 * and its download stops; what was received stays in tmpPath.
 */
public class LuDownloadManager {
    private static final String TAG = "LuDownloadManager";
    private static final int CHUNK_SIZE = 32 * 1024;

    private static LuDownloadManager mSelf = null;

    private final LinkedBlockingQueue<LuCloudTimeInfoModel> mQueue = new LinkedBlockingQueue<LuCloudTimeInfoModel>();
    private volatile LuCloudTimeInfoModel mCurrent = null;
    private volatile boolean mCancelCurrent = false;
    private boolean mEnded = false;

    public static synchronized LuDownloadManager getInstance(Context context) {
        if (mSelf == null) {
            mSelf = new LuDownloadManager();
        }
        return mSelf;
    }

    private LuDownloadManager() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    LuCloudTimeInfoModel model;
                    try {
                        model = mQueue.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    mCurrent = model;
                    mCancelCurrent = false;
                    mEnded = false;
                    try {
                        handle(model);
                    } catch (Exception e) {
                        Log.e(TAG, model.displayName + ": " + e);
                    }
                    // A failed download still ends for the receiver.
                    if (!mEnded && !mCancelCurrent) {
                        finish(model);
                    }
                    mCurrent = null;
                }
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * May be called from any thread.
     */
    public void download(LuCloudTimeInfoModel model) {
        if (model != null) {
            mQueue.offer(model);
        }
    }

    /**
     * Drops the waiting files and stops the current one after its chunk in hand.
     */
    public void cancelAllDownload() {
        mQueue.clear();
        if (mCurrent != null) {
            mCancelCurrent = true;
        }
    }

    private void handle(LuCloudTimeInfoModel model) throws IOException {
        if (model.downloadState == 2 && model.localPath != null && new File(model.localPath).exists()) {
            InputStream in = new FileInputStream(model.localPath);
            try {
                File file = new File(model.localPath);
                model.fileSize = file.length();
                model.receivedSize = 0;
                feed(model, in, null, true);
            } finally {
                in.close();
            }
            return;
        }
        File tmpFile = new File(model.tmpPath);
        if (tmpFile.getParentFile() != null) {
            tmpFile.getParentFile().mkdirs();
        }
        long have = tmpFile.exists() ? tmpFile.length() : 0;
        HttpURLConnection conn = (HttpURLConnection) new URL(model.cloudPath).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        if (have > 0) {
            conn.setRequestProperty("Range", "bytes=" + have + "-");
        }
        try {
            int code = conn.getResponseCode();
            if (code == 416 && have > 0) {
                // The server has nothing after what tmpPath holds: that is the whole file.
                model.fileSize = have;
                complete(model, tmpFile);
                if (model.downloadState == 2) {
                    handle(model);
                }
                return;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                Log.e(TAG, model.cloudPath + " answered " + code);
                return;
            }
            boolean resumed = code == HttpURLConnection.HTTP_PARTIAL && have > 0;
            if (!resumed) {
                have = 0;
            }
            long length = conn.getContentLengthLong();
            model.fileSize = length >= 0 ? have + length : -1;
            model.receivedSize = have;

            // The part received before goes first, so the receiver gets the file from its start.
            if (resumed) {
                InputStream old = new FileInputStream(tmpFile);
                try {
                    if (!feed(model, old, null, false)) {
                        return;
                    }
                } finally {
                    old.close();
                }
            }
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(tmpFile, resumed);
            boolean done;
            try {
                done = feed(model, in, out, true);
            } finally {
                out.close();
                in.close();
            }
            if (done && (model.fileSize < 0 || tmpFile.length() >= model.fileSize)) {
                model.fileSize = tmpFile.length();
                complete(model, tmpFile);
            }
        } finally {
            conn.disconnect();
        }
    }

    private void finish(LuCloudTimeInfoModel model) {
        mEnded = true;
        model.mInterface.handleFileData(new byte[0], 0, true);
    }

    private void complete(LuCloudTimeInfoModel model, File tmpFile) {
        if (tmpFile.renameTo(new File(model.localPath))) {
            model.downloadState = 2;
        }
    }

    /**
     * Hands the stream to the model's interface chunk by chunk, keeping one chunk back so the end can
     * be marked. With copy, every chunk is written there too and counted in receivedSize; withEnd
     * false leaves the last chunk unmarked. Returns false when the receiver or a cancel stopped it.
     */
    private boolean feed(LuCloudTimeInfoModel model, InputStream in, FileOutputStream copy, boolean withEnd) throws IOException {
        byte[] pending = null;
        int pendingLen = 0;
        while (true) {
            if (mCancelCurrent) {
                return false;
            }
            byte[] buf = new byte[CHUNK_SIZE];
            int len = readFully(in, buf);
            if (len > 0 && copy != null) {
                copy.write(buf, 0, len);
                model.receivedSize += len;
            }
            if (pending != null) {
                boolean last = withEnd && len <= 0;
                mEnded = last;
                if (!model.mInterface.handleFileData(pending, pendingLen, last)) {
                    mEnded = true;
                    return false;
                }
            } else if (len <= 0 && withEnd) {
                // An empty file still gets its one final call.
                finish(model);
                return true;
            }
            if (len <= 0) {
                return true;
            }
            pending = buf;
            pendingLen = len;
        }
    }

    private static int readFully(InputStream in, byte[] buf) throws IOException {
        int total = 0;
        while (total < buf.length) {
            int n = in.read(buf, total, buf.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }
}
