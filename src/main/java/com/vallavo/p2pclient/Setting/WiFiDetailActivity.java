/*
 * Shows the details of one scanned Wi-Fi network and sends the user's choice back to the calling
 * activity as a result. The result code is 3 for edited address settings, 1 for delete and 2 for a
 * new password. The network bean is read from BridgeService's shared object before any view is
 * built. The DHCP flag on that bean is flipped by taps on the DHCP row and then read when OK
 * builds the result. Device messages arrive through a service stub, which reposts them to a
 * Handler on the activity's thread. The stub is registered in onCreate and removed in onDestroy.
 */
package com.vallavo.p2pclient.Setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.WifiScanBean;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class WiFiDetailActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	private static final String TAG = "WiFiDetailActivity";
	/**
	 * Read once from the static BridgeService.mSelf when the activity is constructed, so the same
	 * service gets both setServiceStub and removeServiceStub.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	private ImageButton back;
	private Button ok_btn, cancel_btn;
	private TextView  tv_wifi_setting;
	private WifiScanBean mWifiScanBean;
	/**
	 * The stub does not touch views. It copies the message type into Message.what and the JSON
	 * text into the bundle key "json", then posts the message. P2PMsgHandler is declared below
	 * this field, but it is only read when a message arrives, and by then every field initializer
	 * has run.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int type, final String msg) {
			Log.d(TAG, "msg:" + type);
			Bundle bundle = new Bundle();
			Message locMsg = P2PMsgHandler.obtainMessage();
			locMsg.what = type;
			bundle.putString("json", msg);
			locMsg.setData(bundle);
			P2PMsgHandler.sendMessage(locMsg);

		};
	};
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	/**
	 * A Handler built without a Looper binds to the thread that constructs the activity, so
	 * handleMessage runs there rather than on the caller's thread.
	 */
	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int type = msg.what;
			String json = bundle.getString("json");
			// the payload is only parsed, nothing is done with it
			try {
				new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This call must come first. When no bean is shared it has already called finish(), but
		// finish() does not stop onCreate, so the null check below returns before any layout or
		// view is used.
		getDataFromOther();
		if (mWifiScanBean == null) {
			return;
		}
		// requestWindowFeature has to be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifi_detail_activity);
		//设置沉浸式状态栏
		LuUtil.translucentStatusBar(this, true);
		findview();
		setListner();
		initView();
		// The stub is registered only after all views are set up, so a reposted message never
		// reaches a half-built screen.
		mBridgeService.setServiceStub(mServiceStub);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBridgeService.removeServiceStub(mServiceStub);
	}

	private void findview() {
		back = (ImageButton) findViewById(R.id.back_btn);
		ok_btn = (Button) findViewById(R.id.ok_btn);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		tv_wifi_setting = (TextView) findViewById(R.id.tv_camera_setting);
	}

	private void setListner() {
		back.setOnClickListener(this);
		ok_btn.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);
		findViewById(R.id.dhcp_lay).setOnClickListener(this);
		findViewById(R.id.del_btn).setOnClickListener(this);
		findViewById(R.id.chg_pwd_btn).setOnClickListener(this);
	}

	private void initView() {
		// Integer division truncates toward zero. Worked examples: 80 gives 105/25 = 4
		// (wifi_signal_3), 60 gives 85/25 = 3 (wifi_signal_2), 30 gives 55/25 = 2 (wifi_signal_1),
		// and 20 gives 45/25 = 1 (wifi_signal_0).
		int level = (mWifiScanBean.getDbm0()+25)/25;
		TextView wifi_strength_tv = (TextView)findViewById(R.id.wifi_strength_tv);
		if (level >= 4) {
			wifi_strength_tv.setText(R.string.wifi_signal_3);
		} else if (level >= 3) {
			wifi_strength_tv.setText(R.string.wifi_signal_2);
		} else if (level >= 2) {
			wifi_strength_tv.setText(R.string.wifi_signal_1);
		} else
			wifi_strength_tv.setText(R.string.wifi_signal_0);
		tv_wifi_setting.setText(mWifiScanBean.getSsid());
		TextView safe_tv = (TextView)findViewById(R.id.wifi_safe_tv);
		safe_tv.setText(mWifiScanBean.getSecurity());
		if(mWifiScanBean.connected) {
			findViewById(R.id.wifi_status_lay).setVisibility(View.VISIBLE);
		}
		if (mWifiScanBean.IP.length() > 6) {
			((TextView) findViewById(R.id.wifi_ip_tv)).setText(mWifiScanBean.IP);
			((EditText) findViewById(R.id.wifi_ip_et)).setText(mWifiScanBean.IP);
			// The edit field is still filled even when the read-only row is hidden, so OK sends
			// the current address back.
			if (mWifiScanBean.Flag == 0) {// 是动态IP，不需要显示了
				findViewById(R.id.ip_addr_lay).setVisibility(View.GONE);
			}
		}
		if (mWifiScanBean.Netmask.length() > 6) {
			((TextView) findViewById(R.id.wifi_netmask_tv)).setText(mWifiScanBean.Netmask);
			((EditText) findViewById(R.id.wifi_netmask_et)).setText(mWifiScanBean.Netmask);
			if (mWifiScanBean.Flag == 0) {// 是动态IP，不需要显示了
				findViewById(R.id.netmask_lay).setVisibility(View.GONE);
			}
		}
		if (mWifiScanBean.Getway.length() > 6) {
			((TextView) findViewById(R.id.wifi_gateway_tv)).setText(mWifiScanBean.Getway);
			((EditText) findViewById(R.id.wifi_gateway_et)).setText(mWifiScanBean.Getway);
			if (mWifiScanBean.Flag == 0) {// 是动态IP，不需要显示了
				findViewById(R.id.gateway_lay).setVisibility(View.GONE);
			}
		}
		// The DNS values only go into the edit fields; they have no read-only row.
		if (mWifiScanBean.DNS1.length() > 6) {
			((EditText) findViewById(R.id.wifi_dns1_et)).setText(mWifiScanBean.DNS1);
		}
		if (mWifiScanBean.DNS2.length() > 6) {
			((EditText) findViewById(R.id.wifi_dns2_et)).setText(mWifiScanBean.DNS2);
		}

		View static_ip_lay = findViewById(R.id.static_ip_lay);
		TextView tv_dhcp = (TextView)findViewById(R.id.dhcp_tv);

		// The visibility set here is what the dhcp_lay click handler reads back to decide the
		// current mode, so it must match the bean's dhcp flag.
		if(mWifiScanBean.dhcp) {
			static_ip_lay.setVisibility(View.GONE);
			tv_dhcp.setText(R.string.setting_dhcp);//dhcp
		} else  {
			static_ip_lay.setVisibility(View.VISIBLE);
			tv_dhcp.setText(R.string.str_static_ip);//静态ip
		}
	}

	/**
	 * Looks up the platform dimension "status_bar_height" by name. The result sets the height of
	 * the coloured strip added to the password dialog. If the lookup returns id 0,
	 * getDimensionPixelOffset throws Resources.NotFoundException.
	 */
	private static int getStatusBarHeight(Activity activity) {
		Resources resources = activity.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		int height = resources.getDimensionPixelOffset(resourceId);
		Log.e("TAG", resourceId + " -> " + height);
		return height;
	}

	private void getDataFromOther() {
		Intent intent = getIntent();
		// The bean comes from BridgeService's shared object, not from the intent extras.
		mWifiScanBean = (WifiScanBean) BridgeService.mSelf.getShareObject();
		if (mWifiScanBean == null) {
			Toast.makeText(this, R.string.packet_inteval_val, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_btn:
			case R.id.cancel_btn:
				finish();
				break;

			// The result carries the five address fields exactly as typed, even when DHCP is on
			// and the static block is hidden. It also carries the dhcp flag, which may have been
			// flipped by the DHCP row.
			case R.id.ok_btn:
				Intent intent = new Intent();
				intent.putExtra("SSID", mWifiScanBean.getSsid());
				intent.putExtra("SSID", mWifiScanBean.getSsid());
				intent.putExtra("IP", ((EditText)findViewById(R.id.wifi_ip_et)).getText().toString());
				intent.putExtra("NETMASK", ((EditText)findViewById(R.id.wifi_netmask_et)).getText().toString());
				intent.putExtra("GATEWAY", ((EditText)findViewById(R.id.wifi_gateway_et)).getText().toString());
				intent.putExtra("DNS1", ((EditText)findViewById(R.id.wifi_dns1_et)).getText().toString());
				intent.putExtra("DNS2", ((EditText)findViewById(R.id.wifi_dns2_et)).getText().toString());
				intent.putExtra("DHCP", mWifiScanBean.dhcp);
				setResult(3, intent);
				finish();
				break;

			// For delete, only the SSID is returned, under result code 1.
			case R.id.del_btn:
				Intent intent11 = new Intent();
				intent11.putExtra("SSID", mWifiScanBean.getSsid());
				setResult(1, intent11);
				finish();
				break;

			case R.id.chg_pwd_btn:
				String title = getResources().getString(R.string.user_chg_passwd);
				showSavedWifiSettingDialog(title);
				break;

			case R.id.dhcp_lay:
				View static_ip_lay = findViewById(R.id.static_ip_lay);
				TextView tv_dhcp = (TextView)findViewById(R.id.dhcp_tv);
				if(static_ip_lay==null) break;
				// The static block's visibility is the only record of the current mode. Each tap
				// flips both the visibility and mWifiScanBean.dhcp, keeping them paired for
				// initView and for the OK result.
				if(static_ip_lay.getVisibility() == View.VISIBLE) {//当前是静态IP
					static_ip_lay.setVisibility(View.GONE);
					tv_dhcp.setText(R.string.setting_dhcp);//dhcp
					mWifiScanBean.dhcp = true;
				} else {//当前是动态IP
					static_ip_lay.setVisibility(View.VISIBLE);
					tv_dhcp.setText(R.string.str_static_ip);//静态ip
					mWifiScanBean.dhcp = false;
				}
				break;

			default:
				break;
		}
	}

	public void showSavedWifiSettingDialog(String title) {
		// The dialog reuses a change-password layout with the old-password and confirm fields
		// hidden, so only a new password is entered. OK returns result code 2 and also closes this
		// activity.
		final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.r_okcanceleditpwddialogview);

		TextView title_tv = (TextView) lDialog.findViewById(R.id.dialog_title);
		title_tv.setText(title);
		//设置沉浸式状态栏
		Window window = lDialog.getWindow();
		// The translucent-status flag lets the dialog draw under the status bar. A plain view, as
		// tall as the status bar and filled with the top colour, is added to the decor view to
		// cover that strip.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup) window.getDecorView();
		View statusBarView = new View(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,                getStatusBarHeight(this));
		statusBarView.setLayoutParams(params);
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorView.addView(statusBarView);
		//message
		TextView txt = (TextView) lDialog.findViewById(R.id.dialog_message);
		txt.setText(R.string.user_chg_passwd);

		Button cancel_btn = (Button) lDialog.findViewById(R.id.cancel);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lDialog.dismiss();
			}
		});

		lDialog.findViewById(R.id.old_pwd_et).setVisibility(View.GONE);
		lDialog.findViewById(R.id.new_pwd_confirm_et).setVisibility(View.GONE);

		CheckBox showpsd_cb = (CheckBox) lDialog.findViewById(R.id.dev_show_passwd_cb);
		showpsd_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditText txt = (EditText) lDialog.findViewById(R.id.new_pwd_et);
				if (isChecked) {
					// Changing the input type resets the cursor, so setSelection moves it back to
					// the end of the text.
					txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					txt.setSelection(txt.getText().length());
				} else {
					txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					txt.setSelection(txt.getText().length());
					// Switching to the password variation makes the field use a monospace
					// typeface, so the default typeface is set again.
					txt.setTypeface(Typeface.DEFAULT); //要放在setSelection后面
				}
			}
		});

		Button ok_btn = (Button) lDialog.findViewById(R.id.ok);
		ok_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The password is sent exactly as typed; an empty string is accepted as well.
				String newpass = ((EditText) lDialog.findViewById(R.id.new_pwd_et)).getText().toString();
				Intent intent = new Intent();
				intent.putExtra("SSID", mWifiScanBean.getSsid());
				intent.putExtra("PWD", newpass);
				setResult(2, intent);
				lDialog.dismiss();
				finish();
			}
		});
		lDialog.show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
	}
}
