/*
 * Shows a live video stream received from a USB accessory over the Android Open Accessory link. On
 * create, a background thread looks for an attached accessory by manufacturer and asks for
 * permission; the broadcast receiver then opens it and starts two worker threads that share its
 * input and output streams. The status thread writes heartbeats and, while video is on, frame
 * requests. The receive thread parses each reply with processAoaMsg, sends acks and reassembles
 * fragmented frames before putVideoData hands them to the video view. Every message uses the
 * 16-byte header built by init_aoa_msg, and mLastSendTime, updated by every sender, paces the
 * status thread.
 */
package com.vallavo.p2pclient;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import object.p2pipcam.utils.LiveStreamVideoView;
import object.p2pipcam.utils.LuUtil;

public class AoaVideoActivity extends BaseActivity implements View.OnClickListener{
    private final static String TAG = "AoaVideoActivity";
    ImageButton back;
    private TextView status_tv;
    private Button start_btn;
    private LiveStreamVideoView show_video_view;
    /**
     * Private action for the permission result broadcast; the PendingIntent and the receiver's
     * filter both use it, so the result reaches mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private UsbManager manager = null;
    private UsbAccessory accessory = null;
    private PendingIntent mPermissionIntent;
    /**
     * Set when the accessory is opened; both streams below wrap its descriptor, so they stop
     * working once closeAccessory closes it.
     */
    ParcelFileDescriptor mFileDescriptor = null;
    FileInputStream mInputStream = null;
    FileOutputStream mOutputStream = null;
    FileDescriptor fd = null;
    private String mUUID = "AABBCCDD012345";
    /**
     * Toggled by the start button on the UI thread; the status thread sends frame requests only
     * while it is true, and the click's sender thread reads it to choose open or close session.
     */
    private boolean mVideoStarted = false;
    /**
     * Handles the permission result. Permission is checked against the stored accessory first, so
     * a refusal shows a toast and returns before the granted flag is read. On a grant it closes
     * any earlier descriptor and opens the accessory. If that succeeds, it tells the old worker
     * threads to stop through their flags and starts a fresh receive thread and status thread on
     * the new streams.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    if (!usbManager.hasPermission(accessory)) {
                        Toast.makeText(AoaVideoActivity.this, "no accessory Permission", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (accessory != null) {
                            // call method to set up acc communication
                            closeAccessory();
                            mFileDescriptor = manager.openAccessory(accessory);

                            if (mFileDescriptor != null) {
                                status_tv.setText("Connected");
                                fd = mFileDescriptor.getFileDescriptor();
                                mInputStream = new FileInputStream(fd);
                                mOutputStream = new FileOutputStream(fd);
                                if (mRecieveThread != null){
                                    mRecieveThread.mIsRuning = false;
                                }
                                mRecieveThread = new RecieveThread();
                                Thread mThread = new Thread(mRecieveThread);
                                mThread.start();
                                if (mStatusThread != null){
                                    mStatusThread.mIsRuning = false;
                                }
                                mStatusThread = new StatusThread();
                                Thread mStatusPthread = new Thread(mStatusThread);
                                mStatusPthread.start();

                            } else {
                                Log.e(TAG, "mFileDescriptor:" + mFileDescriptor);
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Permission Denied!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };
    /**
     * Message types, written into byte 4 of each header and compared with byte 4 on receipt.
     */
    public static int AOA_NET_MSG_OPEN_SESSION = 1;
    public static int AOA_NET_MSG_CLOSE_SESSION = 2;
    public static int AOA_NET_MSG_VIDEO_FRAME = 3;
    public static int AOA_NET_MSG_VIDEO_FRAME_ACK = 4;
    public static int AOA_NET_MSG_AUDIO_FRAME = 5;
    public static int AOA_NET_MSG_AUDIO_FRAME_ACK = 6;
    public static int AOA_NET_MSG_HEARTBEAT = 7;
    public static int AOA_NET_MSG_HEARTBEAT_ACK = 8;

    private RecieveThread mRecieveThread = null;
    /**
     * Sequence counter that all senders share through nextSendSeq; only its low byte goes on the
     * wire, so 256 is sent as 0.
     */
    private int mSendSeq = 0;
    /**
     * Time in milliseconds of the last write by SendAoaMsg or the status thread; the status thread
     * compares it with the clock to decide when to send next.
     */
    public long mLastSendTime = 0;
    private StatusThread mStatusThread = null;
    /**
     * Reassembly state for fragmented frames: the buffer, the total length it was sized for, and
     * how many payload bytes have been copied in so far. All three are reset together after a
     * frame is delivered.
     */
    private byte[] mFrameCache = null;
    private int mFrameCacheDataLen = 0;
    private int mFrameCacheReadDataLen = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDataFromOther();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_aoa_video);
        LuUtil.translucentStatusBar(this,true);

        initview();
        intiListener();

        // The permission result comes back as a broadcast carrying this action, so the receiver is
        // registered before requestPermission can be called.
        mPermissionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        registerReceiver(mUsbReceiver, filter);
        manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // The accessory lookup runs off the UI thread. With no accessory list the activity
        // finishes. Otherwise only the first accessory whose manufacturer matches the fixed string
        // is remembered and asked for permission. If none matches, nothing further happens and no
        // streams are opened.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UsbAccessory[] accessoryList = manager.getAccessoryList();
                if (accessoryList == null) {
                    // a toast can only be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "no accessoryList", Toast.LENGTH_LONG).show();
                        }
                    });
                    AoaVideoActivity.this.finish();
                } else {

                    for (UsbAccessory acc : accessoryList) {
                        if (acc.getManufacturer().contentEquals("JKSX")) {
                            accessory = acc;
                            manager.requestPermission(acc, mPermissionIntent);
                            break;
                        }

                    }
                }
            }
        }).start();

    }

    private void getDataFromOther() {
        getIntent();

    }
    private void initview() {
        back = (ImageButton) findViewById(R.id.back_btn);
        back.setOnClickListener(this);
        status_tv = (TextView) findViewById(R.id.status_tv);
        start_btn = (Button) findViewById(R.id.start_btn);
        show_video_view = findViewById(R.id.show_video_view);
        show_video_view.setUUID(mUUID);
        show_video_view.setDecodeMode(true);
    }
    private void intiListener() {
        start_btn.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Each start click flips the state, updates the label and starts or stops the view, then sends
     * open or close session on a new thread so the USB write stays off the UI thread. Before the
     * accessory is open mOutputStream is null; the write then throws inside SendAoaMsg and is only
     * printed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.start_btn:
                mVideoStarted = !mVideoStarted;
                if (mVideoStarted) {
                    start_btn.setText("停止");
                    show_video_view.play(0,true);
                } else {
                    start_btn.setText("开始");
                    show_video_view.stop();
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mVideoStarted){
                            SendAoaMsg(AOA_NET_MSG_OPEN_SESSION);
                        }else{
                            SendAoaMsg(AOA_NET_MSG_CLOSE_SESSION);
                        }
                    }
                }).start();
                break;

        }
    }
    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
        // Threads are stopped by their flags and exit at their next loop check. Closing the
        // accessory also ends a blocked read.
        if (mRecieveThread != null) {
            mRecieveThread.mIsRuning = false;
            mRecieveThread = null;
        }
        if (mStatusThread != null) {
            mStatusThread.mIsRuning = false;
            mStatusThread = null;
        }
        closeAccessory();

        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mUsbReceiver);
    }

    /**
     * Sends a header-only message of the given type with the next sequence number and zero length
     * and params. Any failure is printed and swallowed. mLastSendTime is updated even then, which
     * also postpones the status thread's next heartbeat or frame request.
     */
    private void SendAoaMsg(int type) {
        try {
            byte[] send_data = new byte[16];
            init_aoa_msg(send_data, type,nextSendSeq(),0,0,0,null);
            mOutputStream.write(send_data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mLastSendTime = System.currentTimeMillis();
    }
    /**
     * Synchronized because the click sender thread, the receive thread and the status thread all
     * draw numbers; without it two messages could get the same value.
     */
    private synchronized int nextSendSeq() {
        return mSendSeq++;
    }
    /**
     * Closes the accessory descriptor if one is open and clears it, so a second call, like the one
     * the receiver makes before each open, does nothing.
     */
    private void closeAccessory() {
        if (mFileDescriptor != null) {
            try {
                mFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mFileDescriptor = null;
        }
    }
    private void sendAndRecvData() {
        AsyncTask<FileOutputStream, Integer, Integer> write_task = new AsyncTask<FileOutputStream, Integer, Integer>() {

            @Override
            protected Integer doInBackground(FileOutputStream... fileOutputStreams) {
                try {
                    byte[] send_data = {0x03, 0x01, 0, 0, 0, 0, 0, 0};
                    fileOutputStreams[0].write(send_data);
                } catch (Exception e) {
                    return -1;
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
            }
        };

        AsyncTask<FileInputStream, Integer, Integer> read_task = new AsyncTask<FileInputStream, Integer, Integer>() {

            @Override
            protected Integer doInBackground(FileInputStream... fileInputStreams) {
                byte[] recv_data = new byte[1024];
                try {
                    int nread = fileInputStreams[0].read(recv_data, 0, 1024);
                    Log.e(TAG, "read " + nread + " bytes");
                } catch (Exception e) {
                    Log.e(TAG, "read error!");
                    e.printStackTrace();
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
            }
        };

        write_task.execute(mOutputStream);
        read_task.execute(mInputStream);
    }

    /**
     * Fills the 16-byte header in place, big-endian: bytes 0 to 3 hold a fixed marker, 4 the type,
     * 5 the low byte of seq, 6 and 7 the payload length, 8 to 11 param1 and 12 to 15 param2. For
     * example, param1 = 3000 (0x0BB8) gives bytes 8 to 11 as 00 00 0B B8. A payload is copied
     * after the header only when data_len is positive, so sBuf must then hold 16 + data_len bytes.
     * The return value is always the header size.
     */
    private int init_aoa_msg(byte[] sBuf,int msg_type,int seq,int data_len,int param1,int param2,byte[] data){
        sBuf[0] = (byte) 0xaa;
        sBuf[1] = (byte)0xbb;
        sBuf[2] = (byte)0xcc;
        sBuf[3] = (byte)0xdd;
        sBuf[4] = (byte)msg_type;
        sBuf[5] = (byte)seq;
        sBuf[6] = (byte)(data_len >> 8);
        sBuf[7] = (byte)data_len;
        sBuf[8] = (byte)(param1 >> 24);
        sBuf[9] = (byte)(param1 >> 16);
        sBuf[10] = (byte)(param1 >> 8);
        sBuf[11] = (byte)(param1);
        sBuf[12] = (byte)(param2>> 24);
        sBuf[13] = (byte)(param2>> 16);
        sBuf[14] = (byte)(param2>> 8);
        sBuf[15] = (byte)(param2);

        if (data_len>0){
            System.arraycopy(data,0,sBuf,16,data_len);
        }
        return 16;

    }
    /**
     * Treats each read result as one whole message. A read of -1 at end of stream, or a read
     * error, ends the loop.
     */
    class RecieveThread implements Runnable {
        /**
         * Volatile so a stop set from the UI thread is seen here; a stopped thread still finishes
         * any read it is blocked in first.
         */
        public volatile boolean mIsRuning = true;
        /**
         * One read may return up to 256 KB. processAoaMsg gets this same buffer every time, so any
         * data it keeps must be copied out before the next read overwrites it.
         */
        byte[] buffer = new byte[256 * 1024];

        @Override
        public void run() {
            while (mIsRuning) {
                try {
                    int nread = mInputStream.read(buffer, 0, buffer.length);
                    if (nread < 0) {
                        break;
                    }

                    processAoaMsg(buffer, nread);
                } catch (IOException e) {
                    Log.e(TAG, "read error!");
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "read error!");
                    e.printStackTrace();
                }
            }

        }
    }
    /**
     * Pacing loop that wakes about every 10 ms. It sends a heartbeat after more than a second
     * without any send. While video is on, it sends a frame request whenever more than 10 ms have
     * passed since the last send. Every send, including the receive thread's acks, refreshes
     * mLastSendTime, so steady frame requests keep the heartbeat from firing. A heartbeat sent in
     * one pass also blocks the frame request in that same pass.
     */
    class StatusThread implements Runnable {
        public volatile boolean mIsRuning = true;
        public int status = 0;
        @Override
        public void run() {
            // Starts the clock when the thread starts, so the first heartbeat comes about a second
            // after connecting rather than at once.
            mLastSendTime = System.currentTimeMillis();
            while (mIsRuning) {
                long time_now = System.currentTimeMillis();
                // heartbeat when nothing has been sent for a second
                if (mLastSendTime+1000 < time_now){
                    mLastSendTime = time_now;
                    try {
                        byte[] send_data = new byte[16];
                        Log.d(TAG,"mSendSeq:"+mSendSeq);
                        init_aoa_msg(send_data,AOA_NET_MSG_HEARTBEAT,nextSendSeq(),0,0,0,null);
                        mOutputStream.write(send_data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Example: last send at t = 1000 and now 1011; 1010 < 1011, so a request is sent
                // and the stamp becomes 1011.
                if (mVideoStarted && mLastSendTime+10 < time_now){
                    mLastSendTime = time_now;
                    try {
                        byte[] send_data = new byte[16];
                        init_aoa_msg(send_data,AOA_NET_MSG_VIDEO_FRAME,nextSendSeq(),0,0,0,null);
                        mOutputStream.write(send_data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Parses one read as one message. The read must hold at least the 16-byte header and begin
     * with the fixed marker, or it is logged and dropped. Video and audio frames from the peer get
     * header-only acks, and a heartbeat gets a heartbeat ack. A heartbeat ack is only logged.
     * Frame acks carry the video data handled below, and any other type is ignored.
     */
    private void processAoaMsg(byte[] data, int len) {
        if (len < 16 || len > data.length) {
            Log.e(TAG, "short message: " + len);
            return ;
        }
        if (data[0]!= (byte)0xaa||data[1]!=(byte)0xbb||data[2]!=(byte)0xcc||data[3]!=(byte)0xdd) {
            Log.e(TAG, "protocal error! " + data[0] + " " + data[1] + " " + data[2] + " " + data[3]);
            return ;
        }
        // The type byte is read signed, which still matches the small positive constants; seq is
        // masked to the range 0 to 255.
        int msg_type = data[4];
        int seq = data[5] & 0xFF;
        // Bytes are masked after shifting so sign extension cannot spill into higher bits. For
        // example, 0x01 0x00 gives data_len 256, and 0xFF 0xFF gives 65535 rather than -1.
        int data_len = ((data[6]<<8) & 0xFF00) |((data[7]) & 0xFF) ;
        int param1 = ((data[8]<<24) & 0xFF000000) | ((data[9]<<16) & 0xFF0000) | ((data[10]<<8) & 0xFF00) | ((data[11]) & 0xFF);
        int param2 = ((data[12]<<24) & 0xFF000000) | ((data[13]<<16) & 0xFF0000) | ((data[14]<<8) & 0xFF00) | ((data[15]) & 0xFF);
        if (msg_type == AOA_NET_MSG_VIDEO_FRAME) {
            SendAoaMsg(AOA_NET_MSG_VIDEO_FRAME_ACK);
        }else if (msg_type == AOA_NET_MSG_AUDIO_FRAME) {
            SendAoaMsg(AOA_NET_MSG_AUDIO_FRAME_ACK);

        }else if (msg_type == AOA_NET_MSG_VIDEO_FRAME_ACK) {
            // The payload must lie inside what was read: with len 1016, any data_len above 1000 is
            // rejected.
            if (data_len > len - 16) {
                Log.e(TAG, "data_len out of range: " + data_len);
                return ;
            }
            if (data_len > 0){
                // When the declared total param1 is no larger than this payload, the whole frame
                // came in one message and is passed on from offset 16.
                if (param1>data_len){
                    // frame larger than one packet: param1 is the total length, param2 the offset
                    if (param1 > 1024 * 1024 * 5 + 16) {
                        Log.e(TAG, "frame length out of range: " + param1);
                        return ;
                    }
                    // The cache is sized by the first fragment's param1 and restarted when a
                    // fragment declares another total length. Later fragments are checked only
                    // against the cache length, so a piece running past its end is dropped.
                    if (mFrameCache == null || mFrameCacheDataLen != param1){
                        mFrameCache = new byte[param1];
                        mFrameCacheDataLen = param1;
                        mFrameCacheReadDataLen = 0;
                    }
                    // Makes sure the copy fits: with a 3000-byte cache and data_len 1000, offsets
                    // 0 to 2000 pass and 2001 is rejected.
                    if (param2 < 0 || param2 > mFrameCache.length - data_len) {
                        Log.e(TAG, "frame offset out of range: " + param2);
                        return ;
                    }
                    System.arraycopy(data, 16, mFrameCache, param2, data_len);
                    // Counts bytes copied, not distinct offsets, so completion is judged by total
                    // volume. Example: param1 3000 sent in fragments of 1000 gives counts 1000,
                    // 2000 and 3000. The first two send a new frame request to pull the next
                    // piece, and the third delivers the frame and clears the cache.
                    mFrameCacheReadDataLen += data_len;
                    Log.w(TAG,"dlen:"+mFrameCacheReadDataLen);
                    if (mFrameCacheReadDataLen >= param1){
                        putVideoData(mFrameCache, 0);
                        mFrameCacheReadDataLen = 0;
                        mFrameCacheDataLen =0;
                        mFrameCache = null;
                    }else{
                        //重新拉取
                        SendAoaMsg(AOA_NET_MSG_VIDEO_FRAME);
                    }
                }else{
                    putVideoData(data, 16);
                }
            }
        }
        else if (msg_type == AOA_NET_MSG_HEARTBEAT_ACK) {
            Log.d(TAG,"AOA_NET_MSG_HEARTBEAT_ACK seq:"+seq);
        }else if (msg_type == AOA_NET_MSG_HEARTBEAT) {
            Log.d(TAG,"AOA_NET_MSG_HEARTBEAT seq:"+seq);
            SendAoaMsg(AOA_NET_MSG_HEARTBEAT_ACK);
        }

    }

    /**
     * Reads the 16-byte frame header at off: channel, codec, a two-byte consume time, a completion
     * flag, four timestamp bytes, three frame-number bytes and a four-byte big-endian frame size.
     * The frame that follows the header is copied into its own array before it goes to the view,
     * so the caller's buffer can be reused. Example: size bytes 00 00 10 00 give 4096, which is
     * accepted if at least 4096 bytes follow the header.
     */
    private void putVideoData(byte[] data, int off) {
        byte nVideoChannel;
        byte nCodecID;
        byte bComplete;
        int nConsumeTime;
        byte pts_1;
        byte pts_2;
        byte pts_3;
        byte pts_4;
        byte nFrmNo1;
        byte nFrmNo2;
        byte nFrmNo3;
        int nFrmSize;

        // Needs a full header after off; shorter input is dropped silently.
        if (off < 0 || data.length - off < 16) {
            return;
        }
        int offset = off;
        nVideoChannel = data[offset++];
        nCodecID = data[offset++];

        nConsumeTime =  (data[offset++] << 8) & 0xff00;
        nConsumeTime =  nConsumeTime | (data[offset++] & 0xff);

        bComplete = data[offset++];

        pts_1 = data[offset++];
        pts_2 = data[offset++];
        pts_3 = data[offset++];
        pts_4 = data[offset++];

        nFrmNo1 = data[offset++];
        nFrmNo2 = data[offset++];
        nFrmNo3 = data[offset++];

        nFrmSize = (data[offset++] << 24) & 0xff000000;
        nFrmSize = nFrmSize | ((data[offset++] << 16) & 0xff0000);
        nFrmSize = nFrmSize | ((data[offset++] << 8) & 0xff00);
        nFrmSize = nFrmSize | (data[offset++] & 0xff);

        // The size must be positive, under 5 MB and fit in what follows the header, or the frame
        // is dropped without notice.
        if (nFrmSize > 0 && nFrmSize < (1024 * 1024 * 5) && nFrmSize <= data.length - offset) {
            byte[] byFrame = new byte[nFrmSize];
            System.arraycopy(data, offset, byFrame, 0, nFrmSize);
            show_video_view.setVideoData(mUUID, 0, nVideoChannel, byFrame, 1,
            nFrmSize,0,0, nConsumeTime);
        }
    }
}
