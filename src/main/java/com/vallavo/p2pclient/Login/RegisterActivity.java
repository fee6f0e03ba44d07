/*
 * Collects an account (any text in the China login region, otherwise an email), a password and a
 * verification code, and sends them to BridgeService.mSelf to register a new account. onCreate
 * wires the views, then reads the saved login region to show its name and choose the account hint.
 * onRegionBtnAction lets the user change that region, saves it and asks the service to update its
 * server address. The send-code and register buttons each run an AsyncTask: a loading dialog opens
 * before the background call and closes after it. A result of 200 counts as success, and any other
 * result shows the service's errorStr.
 */
package com.vallavo.p2pclient.Login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import object.p2pipcam.customComponent.LuChoiseItemDialog;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.TimeButton;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
	private final String TAG = "RegisterActivity";
	
	/**
	 * Assigned in initView, which onCreate calls before the region code below sets the hint on
	 * reg_email.
	 */
	private EditText reg_email,reg_password,verify_code_et;
	private Button register_btn;
	/**
	 * Looked up in onCreate before initListener, which attaches this activity as its click
	 * listener.
	 */
	private TimeButton forget_send;
	private ImageButton bt_reg_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		LuUtil.translucentStatusBar(this,false);
		forget_send = (TimeButton) findViewById(R.id.forget_send);
		// The button receives the activity's saved state here and, in onDestroy, the matching
		// teardown call, so its own state follows the activity's lifecycle.
		forget_send.onCreate(savedInstanceState);
		forget_send.setLenght(120000L);
		// initView must run before initListener, which attaches listeners to the views initView
		// looks up, and before the hint code below uses reg_email.
		initView();
		initListener();

		String region = LuDefaultSetting.getLoginRegion(m_context);
		TextView tvRegion = (TextView)findViewById(R.id.region_textview);
		// Shows the region map's entry for the saved region key.
		tvRegion.setText((CharSequence) BridgeService.mSelf.regionMapInfo(m_context).get(region));
		// The China region gets an account hint and every other region an email hint;
		// onRegionBtnAction repeats this choice when the region changes.
		if(region.equals("China")) {
			reg_email.setHint(R.string.input_account_tips);
		}
		else{
			reg_email.setHint(getString(R.string.input_email_tips));
		}
	}

	private void initListener() {
		register_btn.setOnClickListener(this);
		bt_reg_back.setOnClickListener(this);
		forget_send.setOnClickListener(this);

	}

	// 初始化用户界面
	private void initView() {
		reg_email = (EditText) findViewById(R.id.reg_email);
		reg_password = (EditText) findViewById(R.id.reg_password);
		register_btn = (Button) findViewById(R.id.register_btn);
		bt_reg_back = (ImageButton) findViewById(R.id.bt_reg_back);
		// The email-address input variation applies to the account field in every region, even
		// where the hint asks for an account.
		reg_email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		verify_code_et = (EditText) findViewById(R.id.verification_et);
	}

	@Override
	public void onClick(View v) {
		// One handler serves the back, register and send-code buttons registered in initListener,
		// told apart by view id.
		switch (v.getId()) {
		// 返会按钮
		case R.id.bt_reg_back:
			finish();
			break;
		// 注册按钮
		case R.id.register_btn:
			// Values are trimmed, so input made only of spaces counts as empty; they are final
			// because the AsyncTask below captures them.
			final String email = reg_email.getText().toString().trim();
			final String strPwd = reg_password.getText().toString().trim();
			final String strCode = verify_code_et.getText().toString().trim();
			// An empty account stops here with a dialog whose text depends on the region; no
			// format check is made, so any non-empty text goes on.
			if (email.length() <= 0) {
				String region = LuDefaultSetting.getLoginRegion(m_context);
				if(region.equals("China")) {
					MessageDialog.showCustomMessageOKNoTitle(this,R.string.str_email_format_invalid);
				}
				else {
					MessageDialog.showCustomMessageOKNoTitle(this,R.string.str_email_too_short);
				}
				return;
			}

			// Passwords shorter than 4 characters after trimming are refused, e.g. "abc" (3) fails
			// and "abcd" (4) goes on; the verification code is not checked and may be empty.
			if (strPwd.length()< 4) {
				MessageDialog.showCustomMessageOKNoTitle(this,R.string.str_pwd_too_short);
				return;
			}

			// The register call runs off the UI thread while onPreExecute and onPostExecute run on
			// it, so the loading dialog opens before the call and closes once any result returns.
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					LuDialog.getInstance().showLoading(m_context,null);
				}

				@Override
				protected Integer doInBackground(Void... params) {
					return BridgeService.mSelf.registAccount(email,strPwd,strCode);

				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					LuDialog.getInstance().close();
					int state = result;
					// On 200 the notice's OK closes this screen; any other value shows the
					// register_fail text joined to BridgeService.mSelf.errorStr with a colon, and
					// OK only dismisses it.
					if(state == 200) {
						LuUtil.showOnlyOKDialog(m_context,getString(R.string.str_notice),getString(R.string.register_success), new LuUtil.LuConfirmDialogInterface() {
							@Override
							public void didClickedOK() {
								RegisterActivity.this.finish();
							}
						});
					}
					else{
						String error = getString(R.string.register_fail)+":"+BridgeService.mSelf.errorStr;
						LuUtil.showOnlyOKDialog(m_context,getString(R.string.str_notice),error, new LuUtil.LuConfirmDialogInterface() {
							@Override
							public void didClickedOK() {

							}
						});
					}
				}
			}.execute();
			break;
		// 获取验证码按钮
		case R.id.forget_send:
			final String account = reg_email.getText().toString().trim();
			// Same empty-account check as registration but with no password check, so a code can
			// be requested before a password is typed.
			if (account.length() <= 0) {
				String region = LuDefaultSetting.getLoginRegion(m_context);
				if(region.equals("China")) {
					MessageDialog.showCustomMessageOKNoTitle(this,R.string.str_email_format_invalid);
				}
				else {
					MessageDialog.showCustomMessageOKNoTitle(this,R.string.str_email_too_short);
				}
				return;
			}

			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					LuDialog.getInstance().showLoading(m_context,null);
				}

				@Override
				protected Integer doInBackground(Void... params) {
					return BridgeService.mSelf.getVerifyCodeByAccount(account,true);
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					LuDialog.getInstance().close();
					int state = result;
					// startTime on the button is called only for a 200 result, so a failed request
					// leaves the button as it was; accounts containing '@' get a dialog naming the
					// address, others a short toast.
					if(state == 200) {
						forget_send.startTime();
						if(account.contains("@")){
							LuUtil.showOnlyOKDialog(m_context,getString(R.string.str_notice),getString(R.string.sxlink_login_get_email_identify_ok,account),null);
						}
						else {
							Toast.makeText(getApplicationContext(), R.string.verification_sent, Toast.LENGTH_SHORT).show();
						}
					}
					else{
						// Failure reuses the register_fail text with the service's errorStr, in
						// the same form as a failed registration.
						String error = getString(R.string.register_fail)+":"+BridgeService.mSelf.errorStr;
						LuUtil.showOnlyOKDialog(m_context,getString(R.string.str_notice),error, new LuUtil.LuConfirmDialogInterface() {
							@Override
							public void didClickedOK() {

							}
						});
					}

				}
			}.execute();
			break;
		}
	}

	// MD5摘要算法，返回小写十六进制字符串
	public static String md5(String string) {
		// Hashes the UTF-8 bytes of the string and returns 32 lowercase hex characters, two per
		// digest byte; both checked exceptions are rethrown unchecked, so callers need no try
		// block.
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(
					string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// b & 0xFF turns the signed byte into 0..255, so byte -1 prints "ff" and not
			// "ffffffff"; values under 16 get a leading zero, e.g. 10 prints "0a", keeping every
			// byte two characters wide.
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}
	
	public void onRegionBtnAction(View v) {
		// Final so the dialog callback can look up the chosen description by row; the group
		// argument is not used.
		final List<String> areaList = BridgeService.mSelf.regionDescriptionArr(m_context);
		
		LuChoiseItemDialog dialog = new LuChoiseItemDialog.Builder(m_context,getString(R.string.select_region_title),areaList).create();
		dialog.setInterface(new LuChoiseItemDialog.LuChoiseItemDialogCallback() {
			@Override
			public void didSelectItem(int group,int row) {
				// row indexes the same areaList that built the dialog. The description is shown,
				// mapped back to a region key and saved as the login region, and only then is
				// updateServerAddress called.
				String description = areaList.get(row);
				TextView tvRegion = (TextView) findViewById(R.id.region_textview);
				tvRegion.setText(description);
				String region = BridgeService.mSelf.regionForDescription(m_context,description);
				LuDefaultSetting.setLoginRegion(m_context,region);
				BridgeService.mSelf.updateServerAddress(m_context);
				if(region.equals("China")) {
					reg_email.setHint(getString(R.string.input_account_tips));
				}
				else{
					reg_email.setHint(getString(R.string.input_email_tips));
				}
			}
		});
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		// The button's teardown runs before the activity's own onDestroy.
		forget_send.onDestroy();
		super.onDestroy();
	}


}
