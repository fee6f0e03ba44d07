package com.vallavo.p2pclient.AddDevice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;
import com.zxing.activity.CaptureActivity;

import object.p2pipcam.adapter.SearchListAdapter;
import object.p2pipcam.bean.SearchResultHandler;
import object.p2pipcam.camera.LuCameraShareManager;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.LuUtil;

import permissions.dispatcher.PermissionRequest;

/**
 * "camera_option" 5: adds a device already on the network by its ID, typed, scanned
 * (CaptureActivity) or picked from the LAN search, with name, user and password; the caller gets
 * 201 with "cameraid" and "exit". "camera_option" 2: edits the device given by "cameraid",
 * "camera_name", "camera_user" and "camera_pwd".
 */
public class AddDeviceActivity extends BaseActivity implements View.OnClickListener, SearchResultHandler {
    private static final String TAG = "AddDeviceActivity";
    private static final int OPTION_EDIT = 2;
    private static final int OPTION_ADD = 5;
    private static final int SEARCH_TIME = 5000;
    private static final int REQUEST_SCAN = 2014;

    private ImageButton back;
    private EditText did_et, name_et, user_et, pwd_et;
    private Button search_btn;
    private ListView dev_listview;
    private SearchListAdapter listAdapter = null;
    private boolean isSearching = false;
    private int mOption = OPTION_ADD;
    private String mOldDid = null;
    private BridgeService mBridgeService = BridgeService.mSelf;
    private Handler mHandler = new Handler();

    Runnable searchTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopSearch();
            if (listAdapter.getCount() <= 0) {
                Toast.makeText(AddDeviceActivity.this, getString(R.string.add_search_no), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_device_camera);
        LuUtil.translucentStatusBar(this, true);

        Intent intent = getIntent();
        mOption = intent.getIntExtra("camera_option", OPTION_ADD);
        initView();

        if (mOption == OPTION_EDIT) {
            ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.lay_modify_camera);
            mOldDid = intent.getStringExtra("cameraid");
            did_et.setText(mOldDid);
            name_et.setText(intent.getStringExtra("camera_name"));
            user_et.setText(intent.getStringExtra("camera_user"));
            pwd_et.setText(intent.getStringExtra("camera_pwd"));
            findViewById(R.id.adddev_search_lay).setVisibility(View.GONE);
            dev_listview.setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.operation_add_device);
            listAdapter = new SearchListAdapter(this);
            dev_listview.setAdapter(listAdapter);
            startSearch();
        }
    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.back_btn);
        did_et = (EditText) findViewById(R.id.adddev_did_et);
        name_et = (EditText) findViewById(R.id.adddev_name_et);
        user_et = (EditText) findViewById(R.id.adddev_user_et);
        pwd_et = (EditText) findViewById(R.id.adddev_pwd_et);
        search_btn = (Button) findViewById(R.id.adddev_search_btn);
        dev_listview = (ListView) findViewById(R.id.dev_listview);

        back.setOnClickListener(this);
        search_btn.setOnClickListener(this);
        findViewById(R.id.adddev_scan_btn).setOnClickListener(this);
        findViewById(R.id.adddev_done_btn).setOnClickListener(this);
        dev_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchListAdapter.SearchDevItem item = listAdapter.getItemContent(position);
                if (item == null) return;

                // A device answering on this address is still in AP mode
                if (mBridgeService.getUserStatus() && "192.168.10.1".equals(item.ipAddr)) {
                    LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), String.format(getString(R.string.device_is_ap_mode), getString(R.string.config_net_type_ap)), new LuUtil.LuConfirmDialogInterface() {
                        @Override
                        public void didClickedOK() {
                        }
                    });
                    return;
                }
                did_et.setText(item.uuid);
                name_et.setText(LuCameraShareManager.isLocalCamera(item.uuid) ? item.name : item.uuid);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.adddev_scan_btn:
                AddDeviceActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);
                break;
            case R.id.adddev_search_btn:
                startSearch();
                break;
            case R.id.adddev_done_btn:
                saveDevice();
                break;
            default:
                break;
        }
    }

    private void saveDevice() {
        final String strDID = did_et.getText().toString().trim();
        String name = name_et.getText().toString().trim();
        final String strUser = user_et.getText().toString().trim();
        final String strPwd = pwd_et.getText().toString();
        if (strDID.length() == 0) {
            showToast(R.string.adddev_did_empty);
            return;
        }
        if (strUser.length() == 0) {
            showToast(R.string.user_name_no_empty);
            return;
        }
        if (strPwd.length() == 0) {
            showToast(R.string.pwd_no_empty);
            return;
        }
        final String strName = name.length() == 0 ? strDID : name;
        final boolean isAdd = mOption != OPTION_EDIT;
        if ((isAdd || !strDID.equals(mOldDid)) && mBridgeService.getCamera(strDID) != null) {
            showToast(R.string.device_exist);
            return;
        }
        stopSearch();

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                LuDialog.getInstance().showLoading(m_context, null);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                if (isAdd) {
                    return mBridgeService.addCamera(strName, strDID, strUser, strPwd);
                }
                return mBridgeService.updataCamera(mOldDid, strName, strDID, strUser, strPwd);
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                LuDialog.getInstance().close();
                Log.d(TAG, (isAdd ? "add " : "update ") + strDID + " result:" + result);
                if (result == 200) {
                    showToast(isAdd ? R.string.add_camera_succeed : R.string.str_setting_success);
                    Intent intent = new Intent();
                    intent.putExtra("cameraid", strDID);
                    if (isAdd) {
                        intent.putExtra("exit", true);
                    }
                    setResult(201, intent);
                    finish();
                } else if (isAdd) {
                    showToast(getString(R.string.add_camera_failed) + result);
                } else {
                    showToast(R.string.str_setting_failed);
                }
            }
        }.execute();
    }

    private void startSearch() {
        if (isSearching || listAdapter == null) {
            return;
        }
        listAdapter.ClearAll();
        listAdapter.notifyDataSetChanged();
        isSearching = true;
        search_btn.setEnabled(false);
        mBridgeService.startSearch(this);
        mHandler.postDelayed(searchTimeoutRunnable, SEARCH_TIME);
    }

    private void stopSearch() {
        if (!isSearching) {
            return;
        }
        isSearching = false;
        mHandler.removeCallbacks(searchTimeoutRunnable);
        mBridgeService.stopSearch();
        search_btn.setEnabled(true);
    }

    /** Called on the search thread; the list is changed on the UI thread. */
    @Override
    public void setSearchResultData(final int index, final String strMac, final String strName, final String strDeviceID, final String strIpAddr, int port, final int status) {
        Log.d(TAG, "SearchResult:" + strDeviceID + " strIpAddr: " + strIpAddr);
        final boolean bAddFlag = mBridgeService.getCamera(strDeviceID) != null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listAdapter.AddCamera(strMac, strName, strDeviceID, status, bAddFlag, strIpAddr)) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);
        if (requestCode == REQUEST_SCAN && resultCode == 201 && data != null) {
            String strDID = data.getStringExtra("cameraid");
            if (!TextUtils.isEmpty(strDID)) {
                did_et.setText(strDID.trim());
            }
        }
    }

    @Override
    protected void onDestroy() {
        stopSearch();
        mHandler.removeCallbacksAndMessages(null);
        mBridgeService.unbindSetNull("AddDeviceActivity");
        super.onDestroy();
    }

    /** Camera allowed: open the scanner. */
    public void permissionSucceed() {
        Log.d(TAG, "permissionSucceed");
        startActivityForResult(new Intent(this, CaptureActivity.class), REQUEST_SCAN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AddDeviceActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    public void permissionShowRationable(PermissionRequest request) {
        Log.d(TAG, "permissionShowRationable");
        request.proceed();
    }

    public void permissionDenied() {
        Log.d(TAG, "permissionDenied");
    }

    /** The system will not ask again: offer the app's settings page. */
    public void permissionAskAgain() {
        Log.d(TAG, "permissionAskAgain");
        LuUtil.showConfirmDialog(m_context, getString(R.string.lu_permission_request_title), getString(R.string.lu_permission_camera_message), new LuUtil.LuConfirmDialogInterface() {
            @Override
            public void didClickedOK() {
                LuUtil.toSelfSetting(m_context);
            }
        });
    }
}
