/*
 * Builds the settings page: a root view created once and then reused, an account label, a header
 * image and a list whose rows are rebuilt on each resume in a fixed order of cell ids. The list
 * adapter calls back into createHolder and updateHolder, which find each row in mDataList by
 * position and fill it from the title and icon maps. initTitleMap therefore runs in onCreateView,
 * before onResume's reloadData. Row clicks go through itemClickedAction, which opens other
 * screens, mails crash logs from a worker thread, copies a contact string or checks for a newer
 * app version in an AsyncTask. That background work reports back through mHandler or
 * onPostExecute, so its dialogs are shown from there.
 */
package com.vallavo.p2pclient.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.Login.LuUserInfoActivity;
import com.vallavo.p2pclient.MainActivity;
import com.vallavo.p2pclient.More.AppGeneralSettingActivity;
import com.vallavo.p2pclient.More.PrivacyActivity;
import com.vallavo.p2pclient.R;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.dialog.LuUpdateDialog;
import object.p2pipcam.utils.HttpUtils;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.lgEmail;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the adapter's callback, so the adapter asks this fragment to create and fill each
 * row holder.
 */
public class MoreFragment extends Fragment implements LuSettingAdapter.LuSettingAdapterCallback {

    /**
     * Values of Message.what handled by mHandler: g_change_device_list asks MainActivity to show
     * its device list, and g_send_email_ok_msg ends the crash-log upload.
     */
    private static final int g_change_device_list = 1;
    private static final int g_send_email_ok_msg = 2;
    private static final String    TAG = "MoreFragment";

    //通用CELL
    private final String g_general_setting_cell = "g_general_setting_cell";
    /**
     * Cell ids are keys into mTitleMap and mImageMap and labels in the switch statements. Because
     * they are final String fields set from literals, they are constants that those switches
     * accept.
     */
    private final String g_app_version_cell = "g_app_version_cell";
    private final String g_feedback_cell = "g_feedback_cell";

    private final String g_privacy_cell = "g_privacy_cell";
    private final String g_agreement_cell = "g_agreement_cell";
    private final String g_general_split_cell = "g_general_split_cell";
    private final String g_contact_cell = "g_contact_cell";

    /**
     * Inflated only on the first onCreateView and kept afterwards, so later calls return the same
     * view tree with the same listeners.
     */
    private View mRootView;
    private Context mContext = null;
    private TextView mAccountTV = null;
    private ImageView mHeaderImageView = null;
    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    /**
     * Rows in display order. The adapter's position indexes this list in createHolder,
     * updateHolder and itemClickedAction.
     */
    private List<LuSettingItem> mDataList = new ArrayList<> ();
    private Map<String, String> mTitleMap = new HashMap<>();
    private Map<String, Integer> mImageMap = new HashMap<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reassigned on every call, even when the kept root view is reused, because the listeners
        // and dialogs below read it.
        mContext = getActivity();
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.more_setting_fragment_page, container, false);
            mAccountTV = (TextView)mRootView.findViewById(R.id.account_textview);
            mAccountTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LuUtil.getNoLoginFlag() == true)
                        return;

                    // With no user logged in, the label leads to login by way of doLogout.
                    // Otherwise it opens the user info screen with request code 222.
                    if (BridgeService.mSelf.getUserStatus() == false){
                        doLogout();
                    }else {
                        Intent intent = new Intent(mContext, LuUserInfoActivity.class);
                        startActivityForResult(intent, 222);
                    }
                }
            });

            //挑选打开，关闭日志
            mHeaderImageView = (ImageView)mRootView.findViewById(R.id.header_imageview);
            mHeaderImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    LuUtil.showCustomConfirmDialog(mContext,
                            getString(R.string.str_notice),
                            "请选择打开或关闭日志功能",
                            "关闭日志",
                            "打开日志",
                            new LuUtil.LuCustomDialogInterface() {
                                @Override
                                public void didClickedIndex(int index) {
                                    // Button index 1 enables logging and any other index disables
                                    // it. Both toasts say the change takes effect after restarting
                                    // the app, and the enabling toast adds the storage permission
                                    // notice.
                                    LuDefaultSetting.setEnableLogcat(mContext, index == 1 ? true : false);
                                    if (index == 1) {
                                        Toast.makeText(mContext, "日志已" + (index == 1 ? "打开" : "关闭") + "，重启app生效，" + getString(R.string.lu_permission_storage_message), Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(mContext, "日志已" + (index == 1 ? "打开" : "关闭") + "，重启app生效", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    // Returning true marks the long press as handled, so no click is delivered
                    // after it.
                    return true;
                }
            });

            //init listview
            mListView = (ListView)mRootView.findViewById(R.id.listview);
            mListAdapter = new LuSettingAdapter(mContext);
            mListAdapter.setInterface(this);
            mListView.setAdapter(mListAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    itemClickedAction(position);
                }
            });

            // Titles and icons must be in the maps before the first updateHolder call, which comes
            // after onResume has filled the list.
            this.initTitleMap();
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the user name when logged in, the app name in no-login mode, and the not-logged-in
        // text otherwise.
        if (BridgeService.mSelf.getUserStatus() == true) {
            mAccountTV.setText(BridgeService.mSelf.getUsername());
        }else{
            if (LuUtil.getNoLoginFlag() == true){
                mAccountTV.setText(R.string.my_app_name);
            }else{
                mAccountTV.setText(R.string.mine_not_login);
            }
        }
        // Rebuilding on each resume makes the feedback row appear or disappear as crash log files
        // come and go.
        this.reloadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the kept root view from its old container, because a view that still has a
        // parent cannot be added to the new one that the next onCreateView hands it to.
        if (mRootView != null) {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
    }

    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that
     * constructs the fragment. The email worker thread posts here so that closing the loading
     * dialog and showing the notice run on that thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case  g_change_device_list://刷新设备列表
                    MainActivity.mSelf.showDeviceList();
                    break;
                case g_send_email_ok_msg:{
                    // Closes the loading dialog opened in didClickedOK. The message is sent
                    // whatever the send result was, so this notice also appears when sending
                    // failed.
                    LuDialog.getInstance().close();
                    LuUtil.showOnlyOKDialog(mContext, getString(R.string.str_notice), getString(R.string.mine_did_send_crash), null);
                }
                break;
            }
        }
    };

    public void initTitleMap(){
        //添加标题
        mTitleMap.put(g_general_setting_cell, getString(R.string.mine_setting));
        mTitleMap.put(g_feedback_cell, getString(R.string.mine_help));
        mTitleMap.put(g_privacy_cell, getString(R.string.mine_about_privacy));
        mTitleMap.put(g_agreement_cell, getString(R.string.mine_about_user_agreement));
        mTitleMap.put(g_app_version_cell, getString(R.string.mine_about));
        mTitleMap.put(g_contact_cell, getString(R.string.more_about_contact));

        //添加icon
        mImageMap.put(g_general_setting_cell, R.mipmap.more_set);
        mImageMap.put(g_feedback_cell, R.mipmap.more_feedback);
        mImageMap.put(g_privacy_cell, R.mipmap.more_privacy);
        mImageMap.put(g_agreement_cell, R.mipmap.more_useragreement);
        mImageMap.put(g_app_version_cell, R.mipmap.more_version);
        mImageMap.put(g_contact_cell, R.mipmap.more_version);
    }
    /**
     * Rebuilds the rows in this order: general settings, crash-log feedback, privacy, agreement,
     * contact, then version, the last one without a bottom line. For example, with two .log files
     * and isTestTime false there are six rows; otherwise there are five.
     */
    public void reloadData(){
        synchronized (mDataList) {
            mDataList.clear();
            //第一组
            LuSettingItem item = new LuSettingItem(0, g_general_setting_cell, true);
            mDataList.add(item);
            //加载崩溃log文件
            List<String> crashFileList = loadCrashLogFile();
            // The feedback row is added only outside test time and when loadCrashLogFile returns a
            // non-empty list. A null result, from a missing directory, hides it too.
            if (BridgeService.mSelf.isTestTime() == false) {
                if (crashFileList != null && crashFileList.size() > 0) {
                    item = new LuSettingItem(0, g_feedback_cell, true);
                    mDataList.add(item);
                }
            }

            //隐私政策
            item = new LuSettingItem(0, g_privacy_cell, true);
            mDataList.add(item);
            //用户协议
            item = new LuSettingItem(0, g_agreement_cell, true);
            mDataList.add(item);

            item = new LuSettingItem(0, g_contact_cell, true);
            mDataList.add(item);

            //检查版本
            item = new LuSettingItem(0, g_app_version_cell, false);
            mDataList.add(item);

            // Passes the filled list to the adapter so that it draws the new rows.
            mListAdapter.setDataList(mDataList);
        }
    }

    @Override
    public Object createHolder(int position, View convertView) {
        // Every row built by reloadData has celltype 0 and gets the general holder. Any other type
        // yields null, which updateHolder then skips.
        LuSettingItem item = mDataList.get(position);
        if (item.celltype == 0){
            return new LuGeneralItemViewHolde(convertView);
        }
        return null;
    }

    @Override
    public void updateHolder(int position, Object viewHolder) {
        if (viewHolder == null)
            return;
        LuSettingItem item = mDataList.get(position);
        if (item == null)
            return;
        LuGeneralItemViewHolde holde = (LuGeneralItemViewHolde) viewHolder;
        // Cleared first because holders are reused for different rows. Only the version and
        // contact cells set a detail text below.
        holde.detailTextView.setText("");
        holde.showBottomLint(item.bHasBottomLine);
        holde.titleTextView.setText(mTitleMap.get(item.cellid));
        // The contact cell and the version cell share the same icon.
        holde.setIconResource(mImageMap.get(item.cellid));
        switch (item.cellid){
            case g_app_version_cell:{
                // The version cell shows the installed app version name, the same value
                // checkAppVersion compares against the server.
                holde.detailTextView.setText(LuUtil.getAppVersionName(mContext));
            }
            break;
            case g_contact_cell:{
                holde.detailTextView.setText("+86 10000000000");
            }
            break;
        }
    }

    public void itemClickedAction(int position){
        LuSettingItem item = mDataList.get(position);
        if (item == null)
            return;
        switch (item.cellid){
            case g_general_setting_cell:{
                // Settings, privacy and agreement open only when the no-login flag is off; with
                // the flag on, the click does nothing.
                if (LuUtil.getNoLoginFlag() == false) {
                    LuUtil.gotoActivity(mContext, AppGeneralSettingActivity.class, null);
                }
            }
            break;

            case g_feedback_cell:{//加载崩溃日志
                // Lists the log directory again at click time, because files may have changed
                // since the rows were built.
                List<String> retList = loadCrashLogFile();
                if (retList == null || retList.size() == 0){
                    Toast.makeText(mContext, getString(R.string.mine_no_crash_file), Toast.LENGTH_SHORT).show();
                }else{
                    String title = getString(R.string.mine_has_crash_file);
                    LuUtil.showConfirmDialog(mContext,
                            getString(R.string.str_notice),
                            title,
                            new LuUtil.LuConfirmDialogInterface() {
                                @Override
                                public void didClickedOK() {
                                    LuDialog.getInstance().showLoading(mContext, null);
                                    // Mailing runs off the main thread. retList is captured here,
                                    // so the files deleted afterwards are exactly the ones that
                                    // were mailed.
                                    Thread workerThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lgEmail sm = new lgEmail();
                                            sm.lgSendEmail(mContext, "日志上报", retList, new lgEmail.Callback() {
                                                @Override
                                                public void onSendEailCbk(boolean result){
                                                    // Files are deleted only after a successful send. A
                                                    // failed send keeps them, which keeps the feedback
                                                    // row on the next reload.
                                                    if (result == true){//删除文件
                                                        for (String file: retList) {
                                                            File crashFile = new File(file);
                                                            crashFile.delete();
                                                        }
                                                    }
                                                    mHandler.sendEmptyMessage(g_send_email_ok_msg);
                                                }
                                            });
                                        }
                                    });
                                    workerThread.start();
                                }
                            });
                }
            }
            break;

            //隐私政策
            case g_privacy_cell:{
                if (LuUtil.getNoLoginFlag() == false) {
                    Intent intent = new Intent(mContext, PrivacyActivity.class);
                    startActivity(intent);
                }
            }
            break;

            //用户协议
            case g_agreement_cell:{
                if (LuUtil.getNoLoginFlag() == false) {
                    Intent intent = new Intent(mContext, PrivacyActivity.class);
                    // The agreement cell also opens PrivacyActivity and differs from the privacy
                    // cell only by the extra "type" set to 1.
                    intent.putExtra("type", 1);
                    startActivity(intent);
                }
            }
            break;

            case g_app_version_cell:{
                checkAppVersion();
            }
            break;

            case g_contact_cell:{
                // Copies the same contact string that the row shows as its detail text, then tells
                // the user with a notice dialog.
                ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("label", "+86 10000000000");
                cm.setPrimaryClip(clipData);
                LuUtil.showOnlyOKDialog(mContext,
                        getString(R.string.str_notice),
                        getString(R.string.contact_me_tip),
                        null);
            }
            break;
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns it in pixels,
     * logging the resource id and the value.
     */
    private static int getStatusBarHeight(Context context)
    {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = resources.getDimensionPixelOffset(resourceId);
        Log.e("TAG", resourceId + " -> " + height);
        return height;
    }

    /**
     * Delegates to MainActivity through its static mSelf, which must be set when this is called.
     */
    private void doLogout() {
        MainActivity.mSelf.doLogout();
    }

    //检查软件更新
    private void checkAppVersion() {
        // No update check runs during test time, so the version row does nothing then.
        if (BridgeService.mSelf.isTestTime() == true)
            return;
        new AsyncTask<Void, Void, JSONObject>(){
            // Set in doInBackground and read in onPostExecute. It tells a failed fetch or parse
            // apart from a null result, which means no newer version.
            private boolean mCheckFailed = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                LuDialog.getInstance().showLoading(mContext, (String) null);
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                // A null body from the fetch skips parsing and counts as a failed check.
                String jsonData = HttpUtils.getData("http://updates.example/download/loadstr/app_updater/kfpro/update.json", null, null, "utf-8");
                if (jsonData != null) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(jsonData);
                        String newVersion = jsonObject.getString("ver"); //服务器上json文件里的配置的版本
                        String currentVersion = LuUtil.getAppVersionName(mContext);
                        Log.d("compare", newVersion + " compare to " + currentVersion + " = " + compareVersion(newVersion, currentVersion));
                        // A server version equal to or older than the installed one turns the
                        // result into null, which onPostExecute reports as up to date. For
                        // example, "2.1" on the server against an installed "2.1.0" compares as 0.
                        if (compareVersion(newVersion, currentVersion) <= 0)
                            jsonObject = null;
                    } catch (JSONException e) {
                        // A body that is not JSON, or that has no "ver" key, makes getString or
                        // the constructor throw, and the check ends as failed.
                        e.printStackTrace();
                        mCheckFailed = true;
                        return null;
                    }
                    return jsonObject;
                }
                mCheckFailed = true;
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                super.onPostExecute(json);
                LuDialog.getInstance().close();

                // There are three outcomes: a failed check shows the no-network hint, a null
                // result shows the up-to-date message, and a JSON object opens the update dialog
                // built from it.
                if (mCheckFailed){
                    LuUtil.showOnlyOKDialog(mContext,
                            getResources().getString(R.string.more_about_version),
                            getResources().getString(R.string.no_network_hint),
                            null);
                }else if (json == null){
                    LuUtil.showOnlyOKDialog(mContext,
                            getResources().getString(R.string.more_about_version),
                            getResources().getString(R.string.updateversion),
                            null);
                }else{
                    new LuUpdateDialog.Builder(mContext, json, 2).create().show();
                }
            }
        }.execute();
    }

    /**
     * Compares dot-separated versions part by part, treating a missing part as "0", and returns a
     * negative, zero or positive value like compareTo. For "1.10" against "1.9", part 0 gives 1
     * against 1 and part 1 gives 10 against 9, so the result is positive.
     */
    private static int compareVersion(String v1, String v2) {
        String[] a = v1.trim().split("\\.");
        String[] b = v2.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int r;
            // When both parts are all digits they compare as numbers through BigInteger, so long
            // parts cannot overflow and "01" equals "1". Otherwise the strings compare character
            // by character, so "10a" sorts before "9a".
            if (x.matches("\\d+") && y.matches("\\d+")) {
                r = new BigInteger(x).compareTo(new BigInteger(y));
            } else {
                r = x.compareTo(y);
            }
            if (r != 0)
                return r;
        }
        return 0;
    }

    /**
     * Returns the full paths of the .log files directly inside the log directory. It returns null
     * when the directory is missing or cannot be listed, and an empty list when it holds no .log
     * files; both callers treat null and empty alike.
     */
    private List<String> loadCrashLogFile(){
        File dirFiles = null;
        List<String> retList = new ArrayList<>();
        String logPath = LuUtil.getLogPath();
        dirFiles = new File(logPath);
        if (dirFiles.exists() == false)
            return null;
        String[] list = dirFiles.list();
        if (list == null)
            return null;
        for (String file : list) {
            if (TextUtils.isEmpty(file) == false){
                if (file.endsWith(".log")){
                    // list() returns bare names, so the directory path is prefixed to give paths
                    // that File and the mailer can open.
                    String fullPath = logPath + "/" + file;
                    retList.add(fullPath);
                }
            }
        }
        return retList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("MoreFragment", ".....onActivityResult " + resultCode + " requestCode = " + requestCode + " data = " + data);
        // Logs out only when the result code is 222 and a data intent came back. Any other result
        // is only logged.
        if (resultCode == 222) {
            if (data != null) {
                doLogout();
            }
        }
    }
}
