/*
 * Configures a camera's Wi-Fi by QR code, using two passes of the same activity. Without
 * "showqrcode" it shows a preview picture, and Next relaunches it with that flag. With the flag it
 * draws a QR code holding the SSID and password, plays the same credentials as a repeating tone
 * sequence, and listens on UDP port 8601 for the camera's JSON report. The listener thread, the
 * voice player and the Handler share the mVoiceWaveConfig flag. stopSmartlink tears down both
 * channels when the user goes back, when the activity is destroyed, or when an "IpOk" report
 * arrives. A found device is broadcast to the binding screen if the user has already moved there;
 * otherwise it is added to BridgeService and shown on the result screen.
 */
package com.vallavo.p2pclient.AddDevice;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ScreenUtils;

import org.json.JSONException;
import org.json.JSONObject;

import voice.StringEncoder;
import voice.decoder.DataDecoder;
import voice.decoder.VoiceRecognizer;
import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;
import voice.encoder.VoicePlayerListener;

public class AddDeviceQRCodeGuideActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "QRCodeGuideActivity";
    /**
     * Broadcast action sent with the found device ID when the report arrives after the binding
     * screen has been opened.
     */
    public static final String g_smartLinkFindDeviceBroadcast = "g_smartLinkFindDeviceBroadcast";
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    private static final int MSG_PLAY_AGAIN = 3;
    private ImageButton back;
    private Button next_btn;
    private int mActionMode = -1;// 添加设备模式，分热点模式添加和网络模式添加
    private String wifi_ssid,wifi_pwd;
    /**
     * Static reference set in onCreate to the most recently created instance.
     */
    public static  AddDeviceQRCodeGuideActivity mSelf;
    boolean isShowQRCode = false;
    /**
     * Set when Next is tapped on the QR pass; it decides whether a found device is broadcast or
     * handled here.
     */
    private boolean isPushedBindding = false;
    private SmartLinkBroadCastUdp mSmartlinkConfigThread = null;
    /**
     * While true, createQRCode flips the image on both axes, which is the same as turning it 180
     * degrees.
     */
    private static boolean mMirror = true;

    /**
     * True while tone playback should keep repeating; onPlayEnd and the delayed replay both check
     * it before playing again.
     */
    private boolean mVoiceWaveConfig=false;

    /**
     * Counts replays for the whole life of this instance and is not reset, so at most 20 replays
     * follow the first play.
     */
    private int index = 0;

    VoicePlayer player;
    VoiceRecognizer recognizer;

    /**
     * The only message handled is the one sent after the replay limit is reached; it clears the
     * flag so no further play is scheduled.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MSG_PLAY_AGAIN){
                mVoiceWaveConfig=false;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(getWindow().FEATURE_NO_TITLE);//去掉标题

        setContentView(R.layout.add_device_ap_guide);
        LuUtil.translucentStatusBar(this,true);
        Intent intent = this.getIntent();
        mActionMode = intent.getIntExtra("add_device_action", -1);
        if(mActionMode < 0)
        {
            finish();
        }
        isShowQRCode =  intent.getBooleanExtra("showqrcode",false);

        initView();
        initListener();
        mSelf = this;

        // Only the QR pass starts the listener and the voice player.
        if(isShowQRCode)
        {
            if(mSmartlinkConfigThread == null)
            {
                mSmartlinkConfigThread = new SmartLinkBroadCastUdp();
                mSmartlinkConfigThread.start();
            }

            // init must run before setQRcodeImageAndVoiceConfig, because that method ends by
            // playing through the player that init creates.
            init();
            setQRcodeImageAndVoiceConfig();
        }

    }
    private void initListener()
    {
        back.setOnClickListener(this);
        next_btn.setOnClickListener(this);
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.operation_add_device);
        back = (ImageButton)findViewById(R.id.back_btn);
        next_btn = (Button)findViewById(R.id.next_btn);

        // This depends on isShowQRCode having been read from the intent before initView is called.
        if(isShowQRCode)
        {
            findViewById(R.id.notice_pic).setVisibility(View.GONE);
            findViewById(R.id.title_textview).setVisibility(View.GONE);
            findViewById(R.id.detail_textview).setVisibility(View.GONE);
            findViewById(R.id.qrcode_imageview).setVisibility(View.VISIBLE);
        }
        else
        {
            ((ImageView)findViewById(R.id.notice_pic)).setImageResource(R.mipmap.qrcode_preview);
            ((TextView)findViewById(R.id.title_textview)).setText(R.string.config_net_qrcode_tip);
            ((TextView)findViewById(R.id.detail_textview)).setText(R.string.config_net_qrcode_tip_detail);
        }
    }

    /**
     * Builds the QR payload from the "cameraid" and "camera_pwd" extras, which carry the Wi-Fi
     * SSID and password, then draws the code and starts tone playback.
     */
    private void setQRcodeImageAndVoiceConfig()
    {
        Intent intent = getIntent();
        wifi_ssid = intent.getStringExtra("cameraid");
        wifi_pwd = intent.getStringExtra("camera_pwd");

        // "011" + two-digit hex length + ssid + two-digit hex length + password
        String Qrcode_str = "";
        Qrcode_str = "011";
        String len,ssidlen;
        // The length is the UTF-8 byte count in lowercase hex, padded to two digits. For example,
        // the 6-byte SSID "office" gives "06office", so the payload starts "01106office". Only a
        // one-digit result gets the padding zero.
        ssidlen = Integer.toHexString(wifi_ssid.getBytes(Charset.forName("UTF-8")).length);
        if(ssidlen.length() == 1)
            len = "0" + ssidlen + wifi_ssid;
        else
            len = ssidlen + wifi_ssid;
        Qrcode_str += len;

        // Same length-prefix step for the password; the variable ssidlen is reused here.
        ssidlen = Integer.toHexString(wifi_pwd.getBytes(Charset.forName("UTF-8")).length);
        if(ssidlen.length() == 1)
            len = "0" + ssidlen + wifi_pwd;
        else
            len = ssidlen + wifi_pwd;
        Qrcode_str += len;

        try
        {
            ImageView qrcode_image = (ImageView) findViewById(R.id.qrcode_imageview);
            Log.d(TAG, "width = " + ScreenUtils.getScreenWidth(this));
            // A square code as wide as the screen in pixels; on WriterException the image view is
            // left empty but voice playback still starts.
            Bitmap qrcodeBitmap = createQRCode(Qrcode_str, ScreenUtils.getScreenWidth(this));
            qrcode_image.setImageBitmap(qrcodeBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        startVoiceWaveConfig();
    }

    /**
     * Encodes contents as a QR matrix of the requested width and copies it into an ARGB bitmap,
     * black for set modules and white elsewhere. It returns null only if a charset is unsupported;
     * WriterException goes to the caller.
     */
    public static Bitmap createQRCode(String contents, int width)
            throws WriterException {
        Map<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
        hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
        String newStr=null;
        int newWidth=0;

        try {
            // Re-reading the UTF-8 bytes as ISO-8859-1 turns each byte into one char, so the
            // encoder sees the raw UTF-8 bytes.
            newStr = new String(contents.getBytes("UTF-8"), "ISO-8859-1");
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix martix = writer.encode(newStr, BarcodeFormat.QR_CODE,
                    width, width);
            newWidth = martix.getWidth();
            int newHeight = martix.getHeight();
            int[] tempPixels = new int[newWidth * newHeight];

            for (int y = 0; y < newHeight; y++) {
                for (int x = 0; x < newWidth; x++) {

                    int temp = martix.get(x, y) ? BLACK : WHITE;
                    if (mMirror) {
                        // The index reverses both x and y. In a 3×3 matrix, module (0,0) goes to
                        // index (3-0-1)*3+3-0-1 = 8, the bottom-right pixel.
                        tempPixels[(newHeight - y - 1) * newWidth + newWidth - x - 1] = temp; // 镜像二维码
                    } else {
                        tempPixels[y * newWidth + x] = temp;
                    }
                }
            }

            Bitmap tempBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            tempBitmap.setPixels(tempPixels, 0, newWidth, 0, 0, newWidth, newHeight);
            return tempBitmap;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.back_btn:
                stopSmartlink();
                this.finish();
                break;
            case R.id.next_btn:
                // The QR pass moves on to binding and records that it did, so a later report is
                // broadcast to that screen instead of being handled here.
                if(isShowQRCode)
                {
                    isPushedBindding = true;
                    Intent intent = new Intent(m_context,AddDeviceBindingActivity.class);
                    intent.putExtra("add_device_action",mActionMode);
                    intent.putExtra("cameraid",getIntent().getStringExtra("cameraid"));
                    intent.putExtra("camera_pwd",getIntent().getStringExtra("camera_pwd"));
                    startActivityForResult(intent, 201);
                }
                else
                {
                    // The preview pass opens a second copy of this activity in QR mode, passing on
                    // the same credentials.
                    Intent intent = new Intent(this, AddDeviceQRCodeGuideActivity.class);
                    intent.putExtra("add_device_action",mActionMode);
                    intent.putExtra("cameraid",getIntent().getStringExtra("cameraid"));
                    intent.putExtra("camera_pwd",getIntent().getStringExtra("camera_pwd"));
                    intent.putExtra("showqrcode",true);
                    this.startActivityForResult(intent, 201);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode == 201)
        {
            // This forwards the child's data with result code 201 and closes, just as the
            // power-notice screen does.
            setResult(requestCode, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        stopSmartlink();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        stopSmartlink();
        super.onBackPressed();
    }
    /**
     * Worker thread that blocks on a UDP socket and waits for a JSON "SmLinkReport" whose Status
     * is "IpOk", ignoring packets from the phone's own addresses.
     */
    public class SmartLinkBroadCastUdp extends Thread
    {
        /**
         * The socket is bound in the constructor. If binding fails, udpSocket stays null, the
         * first receive throws, and the null check in run ends the loop.
         */
        private int DEFAULT_PORT = 8601;
        private final int MAX_DATA_PACKET_LENGTH = 1024;

        private DatagramSocket udpSocket;

        private byte[] buffer = new byte[MAX_DATA_PACKET_LENGTH];
        /**
         * Volatile because closesocket clears it from the UI thread while run reads it on this
         * thread.
         */
        public volatile boolean mStarting = false;

        private final int SET_CONFIG_WIFI_CMD = 0x111;
        private final int SET_CONFIG_WIFI_CMD_RESP = 0x811;
        private final int GET_CONFIG_DEVICE_INFO_CMD = 0x112;
        private final int GET_CONFIG_DEVICE_INFO_CMD_RESP = 0x812;
        private final int START_CODE = 0x00004844;

        public SmartLinkBroadCastUdp()
        {
            try
            {
                udpSocket = new DatagramSocket(DEFAULT_PORT);
            }
            catch (SocketException e)
            {
                e.printStackTrace();
            }
        }
        /**
         * Closing the socket makes a blocked receive throw; run then finds the socket null or
         * closed and leaves its loop.
         */
        public void closesocket()
        {
            Log.i(TAG, "will closesocket....");

            mStarting = false;
            if (null != udpSocket)
            {
                udpSocket.close();
                udpSocket = null;
            }
        }
        @Override
        public void run()
        {
            Log.i(TAG, "will receive buffer...1111");
            DatagramPacket datagramPacket = new DatagramPacket(buffer,buffer.length);

            Log.i(TAG, "will receive buffer...3333");
            mStarting = true;
            while(mStarting == true)
            {
                Log.i(TAG, "will receive buffer...");
                try
                {
                    udpSocket.receive(datagramPacket);
                }
                catch (Exception e)
                {
                    Log.i(TAG, "will receive buffer...cached:" + e.getMessage());
                    if (udpSocket == null || udpSocket.isClosed())
                    {
                        break;
                    }
                    continue;
                }
                Log.i(TAG, "did receive buffer...");
                if(datagramPacket.getLength() == 0)
                {
                    continue;
                }

                // Decoded with the default charset, using only the bytes received in this packet.
                String round_string = new String(buffer, 0, datagramPacket.getLength());


                Log.e(TAG, "Recv json string:"+round_string);

                // ignore packets sent from this phone
                if(isLocalIP(datagramPacket.getAddress().getHostAddress()))
                {
                    continue;
                }

                JSONObject jsonObject = null;
                try
                {
                    jsonObject = new JSONObject(round_string);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    jsonObject = null;
                }
                if (jsonObject == null)
                {
                    continue;
                }

                // The expected shape is {"SmLinkReport":{"DID":...,"Status":"IpOk"}}. A report
                // that carries an "IpSetting" key is skipped.
                if(jsonObject.has("SmLinkReport") == false)
                {
                    continue;
                }

                try
                {
                    jsonObject = jsonObject.getJSONObject("SmLinkReport");

                    if(jsonObject.has("IpSetting"))
                    {
                        continue;
                    }

                    final String devid = jsonObject.getString("DID");


                    String status = jsonObject.getString("Status");
                    if(status.equals("IpOk") == false)
                    {
                        continue;
                    }

                    // The first "IpOk" report ends listening. stopSmartlink then runs on this
                    // worker thread, which also stops tone playback and clears
                    // mSmartlinkConfigThread.
                    if (!udpSocket.isClosed()) {
                        udpSocket.close();
                        udpSocket= null;
                    }
                    mStarting = false;
                    stopSmartlink();

                    if(isPushedBindding)
                    {
                        Intent intent = new Intent();
                        intent.setAction(g_smartLinkFindDeviceBroadcast);
                        intent.putExtra("cameraid", devid);
                        m_context.sendBroadcast(intent);
                        // With mStarting now false, this continue exits the loop.
                        continue;
                    }

                    // An unknown device is registered with its ID as name and "admin"/"admin"
                    // credentials before the result screen opens.
                    if (BridgeService.mSelf.getCamera(devid) == null)
                    {
                        BridgeService.mSelf.addCamera(devid, devid, "admin", "admin");
                    }

                    // Starting an activity must happen on the UI thread, so the result screen is
                    // opened through runOnUiThread with succeed=true.
                    AddDeviceQRCodeGuideActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {

                            Intent intent = new Intent(m_context, AddDeviceFailedActivity.class);
                            intent.putExtra("succeed", true);
                            intent.putExtra("devid", devid);
                            startActivityForResult(intent, 201);
                        }
                    });
                }
                catch (Exception  e)
                {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "did exit udp thread...");

            // Cleanup for every exit path, including a break after the socket was closed
            // elsewhere.
            mStarting = false;
            if (null != udpSocket && udpSocket.isClosed() == false) {
                udpSocket.close();
                udpSocket = null;
            }
        }

        /**
         * Compares the sender's text address with each non-loopback address on every interface. If
         * the interfaces cannot be listed, it returns false and the packet is processed.
         */
        private boolean isLocalIP(String ip)
        {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            String ipaddress = inetAddress.getHostAddress().toString();
                            if(ipaddress.contentEquals(ip))
                                return true;
                        }
                    }
                }
            } catch (SocketException ex) {
            }
            return false;
        }
    }

    /**
     * Safe to call more than once: the thread reference is cleared after the first call, and
     * stopVoiceWaveConfig acts only while its flag is set. It is called from both the UI thread
     * and the listener thread.
     */
    public  void stopSmartlink()
    {
        Log.d(TAG, "will stopSmartlink");
        if(mSmartlinkConfigThread != null)
        {
            mSmartlinkConfigThread.closesocket();
            mSmartlinkConfigThread.interrupt();
            mSmartlinkConfigThread = null;
        }
        Log.d(TAG, "will stopSmartlink 22222");

        stopVoiceWaveConfig();

        Log.d(TAG, "will stopSmartlink 33333");
    }

    private void startVoiceWaveConfig()
    {
        Log.d(TAG, "VoiceWaveConfig ssid:" + wifi_ssid);
        // The flag is set before playing so that onPlayEnd schedules replays.
        mVoiceWaveConfig=true;
        int[] data = DataEncoder.encodeSSIDWiFi(wifi_ssid, wifi_pwd);
        player.play(data, 1, 1000);
    }

    private void stopVoiceWaveConfig()
    {
        Log.d(TAG, "will stopVoiceWaveConfig");
        if (mVoiceWaveConfig) {
            mVoiceWaveConfig = false;
            player.stop();
            // This removes only the pending limit message; delayed replay runnables that are
            // already posted still run but do nothing because they check the flag.
            handler.removeMessages(MSG_PLAY_AGAIN);
        }
        Log.d(TAG, "did stopVoiceWaveConfig");
    }

    @SuppressWarnings("deprecation")
    public void autoSetAudioVolumn() {
        AudioManager audiomanage = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int num = (int) (audiomanage
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.7);
        audiomanage.setStreamVolume(AudioManager.STREAM_MUSIC, num, 0);
    }


    /**
     * Installs a UTF-8 string codec on the static DataEncoder and DataDecoder, raises the volume,
     * and builds a player with 19 tone frequencies from 4000 to 6700 in steps of 150. Its listener
     * keeps replaying the credentials.
     */
    private void init() {
        StringEncoder stringEncoder = new StringEncoder() {

            @Override
            public byte[] string2Bytes(String string) {
                byte[] bytes = null;
                try {
                    bytes = string.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return bytes;
            }

            @Override
            public String bytes2String(byte[] dataBuf, int off, int len) {
                String str = null;
                try {
                    str = new String(dataBuf, off, len, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return str;
            }
        };
        DataEncoder.setStringEncoder(stringEncoder);
        DataDecoder.setStringDecoder(stringEncoder);

        autoSetAudioVolumn();

        // create player with the encode frequencies
        player = new VoicePlayer();
        int[] freqs = new int[19];
        for(int i=0;i<freqs.length;++i)
            freqs[i] = 4000 + i*150;
        player.setFreqs(freqs);

        // set player play listener
        player.setListener(new VoicePlayerListener() {

            @Override
            public void onPlayStart(VoicePlayer vplayer) {

            }

            @Override
            public void onPlayEnd(VoicePlayer vplayer) {

                if(mVoiceWaveConfig==true) {
                    // repeat play
                    if(index < 20) {
                        index++;
                        handler.postDelayed(new Runnable(){
                            @Override
                            public void run(){
                                if(mVoiceWaveConfig==true) {
                                    int[] data = DataEncoder.encodeSSIDWiFi(wifi_ssid, wifi_pwd);
                                    player.play(data, 1, 1000);
                                }
                            }
                        }, 2500);
                    } else {
                        // stop
                        handler.sendEmptyMessageDelayed(MSG_PLAY_AGAIN, 5000);
                    }
                }

            }
        });


    }
}
