/*
 * Shows a camera's cloud service order history as a list. onCreate finds the camera from the
 * "devid" extra, sets up a LuSettingAdapter that calls back into this activity, shows a loading
 * dialog and runs loadCloudHistory on a worker thread. That method fetches the orders through
 * BridgeService, keeps the raw "data" array in mDataArr and adds one placeholder item per order.
 * updateHolder reads each row's fields straight from mDataArr by position, so mItemList and
 * mDataArr must stay the same length and order.
 */
package com.vallavo.p2pclient.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import object.p2pipcam.adapter.ListViewItems.LuCloudHistoryItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.LuUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuCloudHistoryActivity extends BaseActivity implements LuSettingAdapter.LuSettingAdapterCallback{

    /**
     * Each item holds only its index as a string, with type 6. All visible row content comes from
     * mDataArr.
     */
    private List<LuSettingItem> mItemList = new ArrayList<>();
    private LuSettingAdapter mListAdapter = null;

    public ListView mListView;

    private CameraParamsBean mCamModel;

    /**
     * Assigned only on a 200 response. Otherwise it keeps its previous value and mItemList stays
     * empty.
     */
    private JSONArray mDataArr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cloud_history);
        LuUtil.translucentStatusBar(this, true);
        String devid = getIntent().getStringExtra("devid");
        mCamModel = BridgeService.mSelf.getCamera(devid);
        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.cloud_buy_history);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListView = (ListView) findViewById(R.id.listview);

        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // Whichever path finishes loading closes this dialog on the UI thread.
        LuDialog.getInstance().showLoading(m_context, null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A JSONException, such as a missing "data" key, skips the normal end of
                // loadCloudHistory. This handler then publishes whatever items were added and
                // closes the dialog.
                try {
                    loadCloudHistory();
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListAdapter.setDataList(mItemList);
                            LuDialog.getInstance().close();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on the worker thread and gives the list to the adapter only through runOnUiThread.
     * errorCode is read after the call: 3 shows the login alert, and any other code besides 200
     * shows errorStr.
     */
    private void loadCloudHistory() throws JSONException {
        mItemList.clear();
        // The list is cleared first so that a repeated load does not add duplicate rows.
        JSONObject json = BridgeService.mSelf.loadOrderList(mCamModel.getDid());
        if (json != null){
            final int iRet = BridgeService.mSelf.errorCode;
            if (iRet == 200){
                mDataArr = json.getJSONArray("data");
                for (int i = 0; i < mDataArr.length(); i++){
                    mItemList.add(new LuSettingItem(6, ((Integer)i).toString()));
                }
            }else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LuDialog.getInstance().close();
                        if (iRet == 3){
                            showNeedLoginAlert();
                        }else {
                            showToast(BridgeService.mSelf.errorStr);
                        }
                    }
                });
            }
        }

        // Runs on every path that returns normally, including a null response and error codes, so
        // the adapter always gets the list and the dialog is closed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListAdapter.setDataList(mItemList);
                LuDialog.getInstance().close();
            }
        });
    }

    Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){

                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Adapter callback that wraps a row view in the history item holder.
     */
    @Override
    public Object createHolder(int position, View contentView) {
        LuCloudHistoryItemViewHolde holder = new LuCloudHistoryItemViewHolde(contentView);
        return holder;
    }

    /**
     * Fills the row from the order at the same index in mDataArr. A missing field throws
     * JSONException, which is logged, and the fields not yet set keep their old text. Expired
     * orders (status 3) get a disabled status view.
     */
    @Override
    public void updateHolder(int position, Object holder) {
        if (holder == null){
            return;
        }

        try {
            JSONObject infoDict = mDataArr.getJSONObject(position);
            LuCloudHistoryItemViewHolde hyHolder = (LuCloudHistoryItemViewHolde)holder;
            int orderStatus = infoDict.getInt("orderStatus");   // 2，已激活；1，待激活；3，已失效
            if (orderStatus == 2){
                hyHolder.stateTextView.setText(R.string.cloud_history_activated);
            }else if (orderStatus == 1){
                hyHolder.stateTextView.setText(R.string.cloud_history_wait_active);
            }else if (orderStatus == 3){
                hyHolder.stateTextView.setText(R.string.cloud_history_expired);
            }

            hyHolder.stateTextView.setEnabled(orderStatus != 3);
            hyHolder.devidValueTextView.setText("ID: " + mCamModel.getDid());
            // Types 1 to 4 each map to a string. Any other type leaves the record-type text as it
            // was.
            int recordType = infoDict.getInt("type");           // 1:alarm record 2:all day record 3:pic record
            if (recordType == 2){
                hyHolder.rectypeValueTextView.setText(R.string.cloud_save_allday);
            }else if (recordType == 1){
                hyHolder.rectypeValueTextView.setText(R.string.cloud_save_alarm);
            }else if (recordType == 3){
                hyHolder.rectypeValueTextView.setText(R.string.cloud_save_pic);
            }else if (recordType == 4){
                hyHolder.rectypeValueTextView.setText(R.string.cloud_save_pic_audio);
            }
            String currency = infoDict.getString("currency");     // RMB OR USD
            // "USD" gets "$" and any other currency gets "¥". For currency "USD" and price "9.9",
            // the row shows "$9.9/" followed by the per-month string.
            String price = currency.equals("USD") ? "$" : "¥";
            price += infoDict.getString("price");
            hyHolder.serviceValueTextView.setText(String.format("%s/%s", price, getString(R.string.cloud_service_price_month)));
            // expireTime and startTime are in seconds, so they are multiplied by 1000 to get the
            // milliseconds that Date expects.
            String expireDateStr = DateUtil.parseDateToStr(new Date((long)infoDict.getLong("expireTime") * 1000l), "yyyy-MM-dd HH:mm:ss");
            hyHolder.expireValueTextView.setText(expireDateStr);

            hyHolder.cycleValueTextView.setText(String.format("%s/%s", infoDict.getString("storageDay"), getString(R.string.global_unit_day)));

            String beginDateStr = DateUtil.parseDateToStr(new Date((long)infoDict.getLong("startTime") * 1000l), "yyyy-MM-dd HH:mm:ss");
            hyHolder.beginTimeValueTextView.setText(beginDateStr);

            hyHolder.orderidValueTextView.setText(infoDict.getString("appOrderId"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
