/*
 * Lets the user choose which cameras from BridgeService's camera list are shared, and switch a
 * request-stream notice on or off. The selection is held as a list of device ids, loaded from
 * LuCameraShareManager in onCreate. Row taps toggle ids in that list, and the adapter draws each
 * row through the createHolder/updateHolder callbacks. The list is written back to the manager
 * only by the confirm button. Confirm first requires the camera permission and then the overlay
 * permission whenever a selected id is a local camera; the camera check goes through the generated
 * dispatcher. The notice toggle, by contrast, is saved as soon as it is tapped.
 */
package com.vallavo.p2pclient.Share;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import object.p2pipcam.adapter.ListViewItems.LuCheckItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.camera.LuCameraShareManager;
import object.p2pipcam.utils.LuUtil;

import permissions.dispatcher.PermissionRequest;

public class LuSetShareChannelActivity extends BaseActivity implements View.OnClickListener, LuSettingAdapter.LuSettingAdapterCallback{

	private static final String TAG = "ShareLocalDevice";
	private LuSettingAdapter mListAdapter = null;
	private ListView mListView = null;
	private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    /**
     * Row position equals the index into this list. reloadData builds one item per camera, so
     * updateHolder can use the same position in both lists.
     */
    ArrayList<CameraParamsBean> mCameraList;

	LuCameraShareManager shareManager = LuCameraShareManager.shareInstance();
	ImageButton btn_show_confirm;
	/**
	 * Device ids (did) of the checked cameras; the camera list itself is never changed.
	 */
	List<String> mSharedList = new ArrayList<String>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
  
        setContentView(R.layout.activity_set_share_channel);
        //设置沉浸式状态栏
		LuUtil.translucentStatusBar(this, true);
		
        mCameraList = BridgeService.mSelf.getCameraList();
        mSharedList = shareManager.getShareDeviceList();
        setupSubviews();
    }

    void setupSubviews() {
        btn_show_confirm = (ImageButton) findViewById(R.id.btn_show_confirm);
        // The button's selected state mirrors the manager's stored notice flag.
        btn_show_confirm.setSelected(shareManager.getRequestStreamNotice());
        
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.ll_show_confirm).setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap adds or removes that camera's did. notifyDataSetChanged re-runs
				// updateHolder, so the check marks follow the change, but nothing is stored until
				// confirm.
				CameraParamsBean cp = mCameraList.get(position);
				if(mSharedList.contains(cp.did)) {
					mSharedList.remove(cp.did);
				} else {
					mSharedList.add(cp.did);
				}
				mListAdapter.notifyDataSetChanged();
			}
		});

        reloadData();
    }

    public void reloadData() {
        // Each item carries only its row index as text. Names, check state and icons are looked up
        // from mCameraList and mSharedList in updateHolder.
        synchronized (mDataList) {
            mDataList.clear();
            for(int i =0;i<mCameraList.size();i++) {
				mDataList.add(new LuSettingItem(5, i+"", true));
			}
            mListAdapter.setDataList(mDataList);
        }
    }

    @Override
	public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.btn_confirm:
			saveBtnAction();
			break;
		case R.id.ll_show_confirm:
			// Unlike the share list, this flag is written to the manager immediately on each tap.
			btn_show_confirm.setSelected(!btn_show_confirm.isSelected());
			shareManager.setRequestStreamNotice(btn_show_confirm.isSelected());
			break;

		default:
			break;
		}
	}

    void saveBtnAction() {
		// Example: if mSharedList holds a remote did plus an id for which isLocalCamera returns
		// true, and the camera permission is missing, only the dialog is shown and nothing is
		// saved. The user must press confirm again once the permission is granted.
		boolean bHasLocalCamera = false;
		for(String did : mSharedList) {
			if(LuCameraShareManager.isLocalCamera(did)) {
				bHasLocalCamera = true;
				break;
			}
		}

		if(bHasLocalCamera && LuUtil.lacksPermission(m_context, Manifest.permission.CAMERA)) {
			LuUtil.showCustomConfirmDialog(m_context, getString(R.string.str_notice), "访问本地设备，需要请求手机摄像头权限", getString(R.string.str_cancel), "确定", new LuUtil.LuCustomDialogInterface() {
				@Override
				public void didClickedIndex(int index) {
					// Only index 1 starts the dispatcher's permission check; any other index just
					// closes the dialog.
					if(index == 1) {
						LuSetShareChannelActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(LuSetShareChannelActivity.this);
					}
				}
			});
			return;
		} else if(bHasLocalCamera && !LuUtil.checkOverlayPermission(this)) {
			LuUtil.showConfirmDialog(this, getString(R.string.str_notice), "访问本地摄像头时，需要先打开'显示在其他应用的上层'权限，是否立即打开？", new LuUtil.LuConfirmDialogInterface() {
				@Override
				public void didClickedOK() {
					// Opens the system overlay-permission screen for this package. When the user
					// returns, confirm has to be pressed again to save.
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, 0);
				}
			});
			return;
		}

		// This is the only place the edited selection is handed back to the manager.
		shareManager.setShareDeviceList(mSharedList);
		showToast(R.string.global_save_succeed);
	}
    
    @Override
    public Object createHolder(int position, View view) {
    	LuCheckItemViewHolde holde = new LuCheckItemViewHolde(view);
    	// The icon is made visible once per created holder; updateHolder then picks the image for
    	// each row.
    	holde.iconImgView.setVisibility(View.VISIBLE);
    	return holde;
    }

    @Override
    public void updateHolder(int position, Object holder) {
        LuSettingItem item = mDataList.get(position);
        if (item == null)
            return;
        
        CameraParamsBean cb = mCameraList.get(position);

        LuCheckItemViewHolde holde = (LuCheckItemViewHolde) holder;
        holde.showBottomLint(item.bHasBottomLine);
        holde.titleTextView.setText(cb.getName());
        // The check state is taken from the did's membership in mSharedList, not from the item.
        holde.setChecked(mSharedList.contains(cb.did));

        // The three fixed local-camera ids get their own icons; every other did gets the generic
        // camera icon.
        if(cb.did.equals("LOCAL_UVC_CAMERA")) {
        	holde.iconImgView.setImageResource(R.mipmap.icon_usb);
		} else if(cb.did.equals("LOCAL_FRONT_CAMERA")) {
			holde.iconImgView.setImageResource(R.mipmap.icon_qian);
		} else if(cb.did.equals("LOCAL_BACK_CAMERA")) {
			holde.iconImgView.setImageResource(R.mipmap.icon_hou);
		} else {
			holde.iconImgView.setImageResource(R.mipmap.icon_cam);
		}
    }

	//Permission
	public void permissionSucceed(){
		// The dispatcher calls this when the camera permission is held or granted. It only logs,
		// so saving still needs another press of confirm.
		Log.d(TAG, "permissionSucceed");

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// NOTE: delegate the permission handling to the dispatcher
		LuSetShareChannelActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	public void permissionShowRationable(PermissionRequest request) {
		Log.d(TAG, "permissionShowRationable");
		// No rationale is shown here; the request goes straight on to the system permission
		// prompt.
		request.proceed();
	}

	public void permissionDenied() {
		Log.d(TAG, "permissionDenied");
	}

	public void permissionAskAgain() {
		// The dispatcher calls this when the permission is refused and no rationale would be
		// shown, as happens after "don't ask again". OK takes the user to the app's settings page.
		Log.d(TAG, "permissionAskAgain");
		LuUtil.showConfirmDialog(m_context, getString(R.string.lu_permission_request_title), this.getString(R.string.lu_permission_camera_message), new LuUtil.LuConfirmDialogInterface() {
			 @Override
			 public void didClickedOK() {
				 LuUtil.toSelfSetting(m_context);
			 }
		 });
	}
}
