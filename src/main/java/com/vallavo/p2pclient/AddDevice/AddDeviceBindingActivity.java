package com.vallavo.p2pclient.AddDevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import object.p2pipcam.utils.LuUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Waiting screen after the Wi-Fi set-up. "add_device_action" tells the way, "cameraid" and
 * "camera_pwd" carry the router's SSID and password.
 * QR code + sound wave: the device already has the credentials; the UDP thread of
 * AddDeviceQRCodeGuideActivity reports its DID by the g_smartLinkFindDeviceBroadcast broadcast.
 * Access point: the phone is on the device's own network, so the device is asked for its DID and
 * then handed the credentials (ApConfigThread).
 * The device found is added with admin/admin and AddDeviceFailedActivity shows the result, whose
 * result 201 is passed back; after BIND_TIMEOUT seconds it shows the failure.
 */
public class AddDeviceBindingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AddDeviceBindingActivity";
    private static final int BIND_TIMEOUT = 120;// 秒
    // the device's address on its own access point; the system properties ap.device.host / ap.device.port override it
    private static final String AP_DEVICE_IP = "192.168.10.1";
    private static final int AP_DEVICE_PORT = 8601;

    private ImageButton back;
    private TextView state_tv, time_tv;
    private int mActionMode = -1;
    private String wifi_ssid, wifi_pwd;
    private int mSecondsLeft = BIND_TIMEOUT;
    private boolean isBinding = false;
    private boolean isFinished = false;
    private ApConfigThread mApConfigThread = null;
    private BroadcastReceiver mFindDeviceReceiver = null;
    private Handler mHandler = new Handler();

    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            time_tv.setText(getString(R.string.adddev_binding_time, mSecondsLeft));
            if (mSecondsLeft <= 0) {
                Log.e(TAG, "no device found in " + BIND_TIMEOUT + "s");
                stopConfig();
                showResult(false, null);
                return;
            }
            mSecondsLeft--;
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_device_binding);
        LuUtil.translucentStatusBar(this, true);

        Intent intent = getIntent();
        mActionMode = intent.getIntExtra("add_device_action", -1);
        wifi_ssid = intent.getStringExtra("cameraid");
        wifi_pwd = intent.getStringExtra("camera_pwd");
        initView();

        if (mActionMode == R.id.add_voice_qrcode_config_lay) {
            state_tv.setText(R.string.adddev_binding_wait_device);
            mFindDeviceReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onDeviceFound(intent.getStringExtra("cameraid"));
                }
            };
            IntentFilter filter = new IntentFilter(AddDeviceQRCodeGuideActivity.g_smartLinkFindDeviceBroadcast);
            // only the app itself sends this broadcast
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mFindDeviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mFindDeviceReceiver, filter);
            }
        } else if (mActionMode == R.id.add_device_and_config_wifi_by_ap_lay) {
            state_tv.setText(R.string.adddev_binding_send_wifi);
            mApConfigThread = new ApConfigThread();
            mApConfigThread.start();
        } else {
            finish();
            return;
        }
        mHandler.post(countdownRunnable);
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.operation_add_device);
        back = (ImageButton) findViewById(R.id.back_btn);
        back.setOnClickListener(this);
        state_tv = (TextView) findViewById(R.id.adddev_binding_state_tv);
        time_tv = (TextView) findViewById(R.id.adddev_binding_time_tv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    /** Called on the UI thread with the device's DID, or null when the device refused or answered nothing usable. */
    private void onDeviceFound(final String devid) {
        if (isBinding || isFinished) {
            return;
        }
        isBinding = true;
        mHandler.removeCallbacks(countdownRunnable);
        stopConfig();
        if (devid == null || devid.length() == 0) {
            showResult(false, null);
            return;
        }
        state_tv.setText(R.string.adddev_binding_adding);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = BridgeService.LuSMServerErrorType_succeed;
                if (BridgeService.mSelf.getCamera(devid) == null) {
                    ret = BridgeService.mSelf.addCamera(devid, devid, "admin", "admin");
                }
                Log.d(TAG, "add " + devid + " result:" + ret);
                final boolean succeed = ret == BridgeService.LuSMServerErrorType_succeed;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResult(succeed, devid);
                    }
                });
            }
        }).start();
    }

    private void showResult(boolean succeed, String devid) {
        if (isFinished || isFinishing()) {
            return;
        }
        isFinished = true;
        Intent intent = new Intent(m_context, AddDeviceFailedActivity.class);
        intent.putExtra("succeed", succeed);
        intent.putExtra("devid", devid);
        startActivityForResult(intent, 201);
    }

    /** Ends the set-up that is still running: the QR code + sound-wave guide, or the access-point exchange. */
    private void stopConfig() {
        if (mActionMode == R.id.add_voice_qrcode_config_lay && AddDeviceQRCodeGuideActivity.mSelf != null) {
            AddDeviceQRCodeGuideActivity.mSelf.stopSmartlink();
        }
        if (mApConfigThread != null) {
            mApConfigThread.stopConfig();
            mApConfigThread = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 201) {
            setResult(201, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(countdownRunnable);
        if (mApConfigThread != null) {
            mApConfigThread.stopConfig();
            mApConfigThread = null;
        }
        if (mFindDeviceReceiver != null) {
            unregisterReceiver(mFindDeviceReceiver);
            mFindDeviceReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Talks to the device on its access point by UDP. Each datagram is a 12-byte little-endian
     * header (START_CODE, command, length of the body) and a UTF-8 JSON body. First
     * GET_CONFIG_DEVICE_INFO_CMD with an empty body, answered by GET_CONFIG_DEVICE_INFO_CMD_RESP
     * {"DID":...}; then SET_CONFIG_WIFI_CMD {"SSID":...,"Passwd":...}, answered by
     * SET_CONFIG_WIFI_CMD_RESP {"ret":0}, after which the device leaves its access point for the
     * router. A request is sent again every second until its answer comes.
     */
    private class ApConfigThread extends Thread {
        private final int SET_CONFIG_WIFI_CMD = 0x111;
        private final int SET_CONFIG_WIFI_CMD_RESP = 0x811;
        private final int GET_CONFIG_DEVICE_INFO_CMD = 0x112;
        private final int GET_CONFIG_DEVICE_INFO_CMD_RESP = 0x812;
        private final int START_CODE = 0x00004844;
        private final int HEADER_LENGTH = 12;

        private volatile boolean mRunning = true;
        private DatagramSocket udpSocket;

        public void stopConfig() {
            mRunning = false;
            interrupt();
            DatagramSocket socket = udpSocket;
            if (socket != null) {
                socket.close();
            }
        }

        @Override
        public void run() {
            String devid = null;
            try {
                udpSocket = new DatagramSocket();
                udpSocket.setSoTimeout(1000);
                InetAddress address = InetAddress.getByName(System.getProperty("ap.device.host", AP_DEVICE_IP));
                int port = Integer.getInteger("ap.device.port", AP_DEVICE_PORT);

                JSONObject info = request(address, port, GET_CONFIG_DEVICE_INFO_CMD, "", GET_CONFIG_DEVICE_INFO_CMD_RESP);
                if (info == null) {
                    return;
                }
                devid = info.optString("DID");
                Log.d(TAG, "device on AP: " + devid);
                if (devid.length() == 0) {
                    devid = null;
                } else {
                    JSONObject wifi = new JSONObject();
                    wifi.put("SSID", wifi_ssid == null ? "" : wifi_ssid);
                    wifi.put("Passwd", wifi_pwd == null ? "" : wifi_pwd);
                    JSONObject ack = request(address, port, SET_CONFIG_WIFI_CMD, wifi.toString(), SET_CONFIG_WIFI_CMD_RESP);
                    if (ack == null) {
                        return;
                    }
                    if (ack.optInt("ret", -1) != 0) {
                        Log.e(TAG, "device refused the Wi-Fi settings: " + ack);
                        devid = null;
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "AP config: " + e);
                if (!mRunning) {
                    return;
                }
                devid = null;
            } catch (JSONException e) {
                e.printStackTrace();
                devid = null;
            } finally {
                if (udpSocket != null) {
                    udpSocket.close();
                }
            }
            final String foundDid = devid;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDeviceFound(foundDid);
                }
            });
        }

        /** Sends cmd every second until the answer resp arrives; null once stopped. */
        private JSONObject request(InetAddress address, int port, int cmd, String body, int resp) throws IOException, JSONException {
            byte[] payload = body.getBytes("UTF-8");
            ByteBuffer out = ByteBuffer.allocate(HEADER_LENGTH + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            out.putInt(START_CODE).putInt(cmd).putInt(payload.length).put(payload);
            byte[] buffer = new byte[2048];
            while (mRunning) {
                try {
                    udpSocket.send(new DatagramPacket(out.array(), out.capacity(), address, port));
                } catch (IOException e) {
                    // not on the device's network (yet): try again
                    if (!mRunning) {
                        return null;
                    }
                    Log.e(TAG, "send 0x" + Integer.toHexString(cmd) + ": " + e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        return null;
                    }
                    continue;
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    udpSocket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                ByteBuffer in = ByteBuffer.wrap(buffer, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN);
                if (packet.getLength() < HEADER_LENGTH || in.getInt() != START_CODE || in.getInt() != resp) {
                    continue;
                }
                int length = in.getInt();
                if (length < 0 || length > packet.getLength() - HEADER_LENGTH) {
                    continue;
                }
                String json = new String(buffer, HEADER_LENGTH, length, "UTF-8");
                Log.d(TAG, "answer 0x" + Integer.toHexString(resp) + ": " + json);
                return length == 0 ? new JSONObject() : new JSONObject(json);
            }
            return null;
        }
    }
}
