package com.vallavo.p2pclient.Login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.adapter.ListViewItems.LuCenterTextItemViewHolde;
import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.LuUtil;

/**
 * Account page of the More tab: the logged-in user name, change password, delete account and
 * log out. Log out and a deleted account return result 222 with an Intent, on which MoreFragment
 * logs out.
 */
public class LuUserInfoActivity extends BaseActivity implements LuSettingAdapter.LuSettingAdapterCallback{

	private static final int g_result_logout = 222;

	private final String g_user_cell = "g_user_cell";
	private final String g_modify_pwd_cell = "g_modify_pwd_cell";
	private final String g_delete_account_cell = "g_delete_account_cell";
	private final String g_general_split_cell = "g_general_split_cell";
	private final String g_logout_cell = "g_logout_cell";

	private LuSettingAdapter mListAdapter = null;
	private ListView mListView = null;
	private List<LuSettingItem> mDataList = new ArrayList<>();
	private Map<String, String> mTitleMap = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_app_general_setting);
		LuUtil.translucentStatusBar(this,true);

		initView();
		reloadData();
	}

	private void initView() {
		TextView titleTextView = (TextView)findViewById(R.id.tv_camera_setting);
		titleTextView.setText(R.string.account_info_title);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mListView = (ListView)findViewById(R.id.listview);
		mListAdapter = new LuSettingAdapter(m_context);
		mListAdapter.setInterface(this);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				itemClickedAction(position);
			}
		});

		mTitleMap.put(g_user_cell, getString(R.string.account_info_title));
		mTitleMap.put(g_modify_pwd_cell, getString(R.string.user_chg_passwd));
		mTitleMap.put(g_delete_account_cell, getString(R.string.account_info_delete));
		mTitleMap.put(g_logout_cell, getString(R.string.account_info_logout));
	}

	public void reloadData() {
		synchronized (mDataList) {
			mDataList.clear();
			// 0: 普通行, 1: 分隔行, 4: 居中文字行
			mDataList.add(new LuSettingItem(0, g_user_cell, true));
			mDataList.add(new LuSettingItem(0, g_modify_pwd_cell, true));
			mDataList.add(new LuSettingItem(0, g_delete_account_cell, false));
			mDataList.add(new LuSettingItem(1, g_general_split_cell, false));
			mDataList.add(new LuSettingItem(4, g_logout_cell, false));
			mListAdapter.setDataList(mDataList);
		}
	}

	@Override
	public Object createHolder(int position, View baseView) {
		LuSettingItem item = mDataList.get(position);
		switch (item.celltype) {
			case 0:
				return new LuGeneralItemViewHolde(baseView);
			case 4:
				return new LuCenterTextItemViewHolde(baseView);
			default:
				break;
		}
		return null;
	}

	@Override
	public void updateHolder(int position, Object holder) {
		if (null == holder) return;
		LuSettingItem item = mDataList.get(position);
		if (null == item) return;

		if (holder instanceof LuCenterTextItemViewHolde) {
			LuCenterTextItemViewHolde holde = (LuCenterTextItemViewHolde) holder;
			holde.showBottomLint(item.bHasBottomLine);
			holde.titleTextView.setText(mTitleMap.get(item.cellid));
			return;
		}
		LuGeneralItemViewHolde holde = (LuGeneralItemViewHolde) holder;
		holde.detailTextView.setText("");
		holde.showBottomLint(item.bHasBottomLine);
		holde.titleTextView.setText(mTitleMap.get(item.cellid));
		if (g_user_cell.equals(item.cellid)) {
			String user = BridgeService.mSelf.getUsername();
			holde.detailTextView.setText(user == null ? "" : user);
		}
	}

	public void itemClickedAction(int position) {
		LuSettingItem item = mDataList.get(position);
		if (null == item) return;
		switch (item.cellid) {
			case g_modify_pwd_cell:
				showModifyPwdDialog();
				break;
			case g_delete_account_cell:
				LuUtil.showConfirmDialog(m_context, getString(R.string.str_notice), getString(R.string.account_info_delete_confirm), new LuUtil.LuConfirmDialogInterface() {
					@Override
					public void didClickedOK() {
						showDeleteAccountDialog();
					}
				});
				break;
			case g_logout_cell:
				LuUtil.showConfirmDialog(m_context, getString(R.string.str_notice), getString(R.string.account_info_logout_confirm), new LuUtil.LuConfirmDialogInterface() {
					@Override
					public void didClickedOK() {
						returnLogout();
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * MoreFragment logs out on result 222 with non-null data.
	 */
	private void returnLogout() {
		setResult(g_result_logout, new Intent());
		finish();
	}

	private Dialog createPwdDialog() {
		final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.r_okcanceleditpwddialogview);
		lDialog.findViewById(R.id.dialog_message).setVisibility(View.GONE);
		final int[] ids = {R.id.old_pwd_et, R.id.new_pwd_et, R.id.new_pwd_confirm_et};
		for (int id : ids) {
			((EditText) lDialog.findViewById(id)).setTypeface(Typeface.DEFAULT);
		}
		((CheckBox) lDialog.findViewById(R.id.dev_show_passwd_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				for (int id : ids) {
					EditText et = (EditText) lDialog.findViewById(id);
					if (isChecked) {
						et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					} else {
						et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						et.setTypeface(Typeface.DEFAULT);
					}
					et.setSelection(et.getText().length());
				}
			}
		});
		((Button) lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
		((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lDialog.dismiss();
			}
		});
		return lDialog;
	}

	private void showModifyPwdDialog() {
		final Dialog lDialog = createPwdDialog();
		((TextView) lDialog.findViewById(R.id.dialog_title)).setText(R.string.user_chg_passwd);
		((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String oldPwd = ((EditText) lDialog.findViewById(R.id.old_pwd_et)).getText().toString().trim();
				if (oldPwd.length() <= 0) {
					Toast.makeText(m_context, getString(R.string.account_info_old_pwd_empty), Toast.LENGTH_SHORT).show();
					return;
				}
				final String newPwd = ((EditText) lDialog.findViewById(R.id.new_pwd_et)).getText().toString().trim();
				// The same minimum as registration.
				if (newPwd.length() < 4) {
					Toast.makeText(m_context, getString(R.string.str_pwd_too_short), Toast.LENGTH_SHORT).show();
					return;
				}
				String confirmPwd = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et)).getText().toString().trim();
				if (confirmPwd.length() <= 0) {
					Toast.makeText(m_context, getString(R.string.new_pwd_confirm_hint), Toast.LENGTH_SHORT).show();
					return;
				} else if (!newPwd.contentEquals(confirmPwd)) {
					Toast.makeText(m_context, getString(R.string.two_pwd_is_no_the_same), Toast.LENGTH_SHORT).show();
					return;
				}
				lDialog.dismiss();
				modifyPassword(oldPwd, newPwd);
			}
		});
		lDialog.show();
	}

	private void modifyPassword(final String oldPwd, final String newPwd) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				LuDialog.getInstance().showLoading(m_context, null);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				return BridgeService.mSelf.modifyUserPwd(oldPwd, newPwd);
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				LuDialog.getInstance().close();
				if (result == 200) {
					// A saved login of this account gets the new password.
					LoginActivity.updateAccountPwdInfo(m_context, BridgeService.mSelf.getUsername(), newPwd);
					LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), getString(R.string.account_info_pwd_succeed), null);
				} else {
					LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), getString(R.string.account_info_pwd_fail) + ":" + result, null);
				}
			}
		}.execute();
	}

	/**
	 * The password dialog with only its last field shown, as the device list asks for a device
	 * password.
	 */
	private void showDeleteAccountDialog() {
		final Dialog lDialog = createPwdDialog();
		((TextView) lDialog.findViewById(R.id.dialog_title)).setText(R.string.account_info_delete);
		lDialog.findViewById(R.id.old_pwd_et).setVisibility(View.GONE);
		lDialog.findViewById(R.id.new_pwd_et).setVisibility(View.GONE);
		((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et)).setHint(R.string.new_right_pwd_hint);
		((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String pwd = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et)).getText().toString().trim();
				if (pwd.length() <= 0) {
					Toast.makeText(m_context, getString(R.string.pwd_no_empty), Toast.LENGTH_SHORT).show();
					return;
				}
				lDialog.dismiss();
				deleteAccount(pwd);
			}
		});
		lDialog.show();
	}

	private void deleteAccount(final String pwd) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				LuDialog.getInstance().showLoading(m_context, null);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				return BridgeService.mSelf.deleteAccount(pwd);
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				LuDialog.getInstance().close();
				if (result == 200) {
					LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), getString(R.string.account_info_delete_succeed), new LuUtil.LuConfirmDialogInterface() {
						@Override
						public void didClickedOK() {
							returnLogout();
						}
					});
				} else {
					LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), getString(R.string.account_info_delete_fail) + ":" + result, null);
				}
			}
		}.execute();
	}
}
