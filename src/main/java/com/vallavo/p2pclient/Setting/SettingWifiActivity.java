package com.vallavo.p2pclient.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import java.util.ArrayList;

import object.p2pipcam.bean.WifiScanBean;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the Wi-Fi networks the camera named by "cameraid" sees ({"WiFi.scan":{"List":[...]}},
 * reply 1035). A tapped network goes to WiFiDetailActivity through BridgeService.setShareObject;
 * its result is sent to the device as {"WiFi.cfg":{"Op",...}} (reply 1037 {"ret"}): 2 joins with
 * the password, 3 sets the address, 1 forgets the network.
 */
public class SettingWifiActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final int INITTIMEOUT = 9000;
    private static final int WIFI_DETAIL_REQUEST = 100;
    private String TAG = "SettingWifiActivity";
    private String strDID;
    private ArrayList<WifiScanBean> mWifiList = new ArrayList<>();
    private WifiListAdapter mAdapter = new WifiListAdapter();
    private BridgeService mBridgeService = BridgeService.mSelf;

    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String did, int msgId, String json) {
            Log.d(TAG, "msg:" + msgId);
            if (!strDID.equals(did)) return;
            Bundle bd = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = msgId;
            bd.putString("json", json);
            msg.setData(bd);
            P2PMsgHandler.sendMessage(msg);
        }
    };

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            LuDialog.getInstance().close();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        strDID = getIntent().getStringExtra("cameraid");
        if (mBridgeService.getCamera(strDID) == null) {
            showToast(R.string.unknow_error);
            finish();
            return;
        }
        setContentView(R.layout.settings_wifi);
        LuUtil.translucentStatusBar(this, true);

        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.setting_wifi);
        ListView wifi_lv = (ListView) findViewById(R.id.wifi_lv);
        wifi_lv.setAdapter(mAdapter);
        wifi_lv.setOnItemClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.wifi_scan_btn).setOnClickListener(this);

        mBridgeService.setServiceStub(mServiceStub);
        scan();
    }

    // a timeout still pending from an earlier request must not close this dialog early
    private void showLoading(int resId) {
        LuDialog.getInstance().showLoading(this, getString(resId));
        P2PMsgHandler.removeCallbacks(timeoutRunnable);
        P2PMsgHandler.postDelayed(timeoutRunnable, INITTIMEOUT);
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }

    private void scan() {
        showLoading(R.string.wifi_getparams);
        Cmds.IPCNetScanWifi(mServiceStub, strDID);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.wifi_scan_btn:
                scan();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mBridgeService.setShareObject(mWifiList.get(position));
        startActivityForResult(new Intent(this, WiFiDetailActivity.class), WIFI_DETAIL_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != WIFI_DETAIL_REQUEST || data == null) return;
        try {
            JSONObject cfg = new JSONObject();
            cfg.put("SSID", data.getStringExtra("SSID"));
            if (resultCode == 1) {
                cfg.put("Op", "Delete");
            } else if (resultCode == 2) {
                cfg.put("Op", "Join");
                cfg.put("Passwd", data.getStringExtra("PWD"));
            } else if (resultCode == 3) {
                cfg.put("Op", "Ip");
                cfg.put("DHCP", data.getBooleanExtra("DHCP", true));
                cfg.put("IP", data.getStringExtra("IP"));
                cfg.put("Netmask", data.getStringExtra("NETMASK"));
                cfg.put("Gateway", data.getStringExtra("GATEWAY"));
                cfg.put("DNS1", data.getStringExtra("DNS1"));
                cfg.put("DNS2", data.getStringExtra("DNS2"));
            } else {
                return;
            }
            JSONObject root = new JSONObject();
            root.put("WiFi.cfg", cfg);
            showLoading(R.string.eth_setparams);
            Cmds.IPCNetSetWifi(mServiceStub, strDID, root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseScanList(JSONObject json) {
        JSONObject scan = json.optJSONObject("WiFi.scan");
        JSONArray list = scan == null ? null : scan.optJSONArray("List");
        if (list == null) return;
        mWifiList.clear();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            WifiScanBean bean = new WifiScanBean();
            bean.setSsid(item.optString("SSID"));
            bean.setSecurity(item.optString("Security"));
            bean.setDbm0(item.optInt("Signal"));
            bean.connected = item.optBoolean("Connected");
            bean.dhcp = item.optBoolean("DHCP", true);
            bean.Flag = bean.dhcp ? 0 : 1;
            bean.IP = item.optString("IP");
            bean.Netmask = item.optString("Netmask");
            bean.Getway = item.optString("Gateway");
            bean.DNS1 = item.optString("DNS1");
            bean.DNS2 = item.optString("DNS2");
            mWifiList.add(bean);
        }
        mAdapter.notifyDataSetChanged();
    }

    private Handler P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject json = null;
            try {
                json = new JSONObject(msg.getData().getString("json"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json == null) return;
            switch (msg.what) {
                case 1035: // scan list
                    LuDialog.getInstance().close();
                    parseScanList(json);
                    break;
                case 1037: // set wifi ack
                    LuDialog.getInstance().close();
                    if (json.optInt("ret", -1) == 0) {
                        showToast(R.string.wifi_set_success);
                        scan();
                    } else {
                        showToast(R.string.wifi_set_failed);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private class WifiListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mWifiList.size();
        }

        @Override
        public Object getItem(int position) {
            return mWifiList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            WifiScanBean bean = mWifiList.get(position);
            String ssid = bean.getSsid();
            if (bean.connected) {
                ssid += "  (" + getString(R.string.settings_wifi_connected) + ")";
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(ssid);
            ((TextView) view.findViewById(android.R.id.text2)).setText(bean.getSecurity() + "  " + bean.getDbm0() + "%");
            return view;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        P2PMsgHandler.removeCallbacks(timeoutRunnable);
        LuDialog.getInstance().close();
        mBridgeService.unbindSetNull(mServiceStub);
    }
}
