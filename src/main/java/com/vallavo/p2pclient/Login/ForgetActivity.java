package com.vallavo.p2pclient.Login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.TimeButton;

/**
 * Password reset screen, the same form as RegisterActivity: the account gets a verification code
 * (the reset kind), and the code with the new password resets it on the server. The account
 * typed on the login screen comes in the "username" extra.
 */
public class ForgetActivity extends BaseActivity implements View.OnClickListener{

	private EditText forget_account_et,forget_pwd_et,forget_code_et;
	private Button forget_reset_btn;
	private TimeButton forget_code_btn;
	private ImageButton back_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget_pwd);
		LuUtil.translucentStatusBar(this,false);
		forget_code_btn = (TimeButton) findViewById(R.id.forget_code_btn);
		forget_code_btn.onCreate(savedInstanceState);
		forget_code_btn.setLenght(120000L);
		initView();
		initListener();

		String username = getIntent().getStringExtra("username");
		if (username != null) {
			forget_account_et.setText(username);
		}
		String region = LuDefaultSetting.getLoginRegion(m_context);
		if("China".equals(region)) {
			forget_account_et.setHint(R.string.input_account_tips);
		}
		else{
			forget_account_et.setHint(getString(R.string.input_email_tips));
		}
	}

	private void initListener() {
		forget_reset_btn.setOnClickListener(this);
		back_btn.setOnClickListener(this);
		forget_code_btn.setOnClickListener(this);
	}

	private void initView() {
		forget_account_et = (EditText) findViewById(R.id.forget_account_et);
		forget_pwd_et = (EditText) findViewById(R.id.forget_pwd_et);
		forget_code_et = (EditText) findViewById(R.id.forget_code_et);
		forget_reset_btn = (Button) findViewById(R.id.forget_reset_btn);
		back_btn = (ImageButton) findViewById(R.id.back_btn);
		forget_account_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}

	/**
	 * Shows the region's message for an empty account and returns true when the account is empty.
	 */
	private boolean checkEmptyAccount(String account) {
		if (account.length() > 0)
			return false;
		String region = LuDefaultSetting.getLoginRegion(m_context);
		if("China".equals(region)) {
			MessageDialog.showCustomMessageOKNoTitle(this,R.string.str_email_format_invalid);
		}
		else {
			MessageDialog.showCustomMessageOKNoTitle(this,R.string.str_email_too_short);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.forget_reset_btn:
			final String account = forget_account_et.getText().toString().trim();
			final String strPwd = forget_pwd_et.getText().toString().trim();
			final String strCode = forget_code_et.getText().toString().trim();
			if (checkEmptyAccount(account)) {
				return;
			}
			if (strPwd.length()< 4) {
				MessageDialog.showCustomMessageOKNoTitle(this,R.string.str_pwd_too_short);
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
					return BridgeService.mSelf.resetPassword(account,strPwd,strCode);
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					LuDialog.getInstance().close();
					int state = result;
					if(state == 200) {
						// A saved login of this account gets the new password.
						LoginActivity.updateAccountPwdInfo(m_context,account,strPwd);
						LuUtil.showOnlyOKDialog(m_context,getString(R.string.str_notice),getString(R.string.account_reset_succeed), new LuUtil.LuConfirmDialogInterface() {
							@Override
							public void didClickedOK() {
								ForgetActivity.this.finish();
							}
						});
					}
					else{
						String error = getString(R.string.account_reset_fail)+":"+BridgeService.mSelf.errorStr;
						LuUtil.showOnlyOKDialog(m_context,getString(R.string.str_notice),error,null);
					}
				}
			}.execute();
			break;
		case R.id.forget_code_btn:
			final String codeAccount = forget_account_et.getText().toString().trim();
			if (checkEmptyAccount(codeAccount)) {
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
					return BridgeService.mSelf.getVerifyCodeByAccount(codeAccount,false);
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					LuDialog.getInstance().close();
					int state = result;
					if(state == 200) {
						forget_code_btn.startTime();
						if(codeAccount.contains("@")){
							LuUtil.showOnlyOKDialog(m_context,getString(R.string.str_notice),getString(R.string.sxlink_login_get_email_identify_ok,codeAccount),null);
						}
						else {
							Toast.makeText(getApplicationContext(), R.string.verification_sent, Toast.LENGTH_SHORT).show();
						}
					}
					else{
						String error = getString(R.string.account_reset_fail)+":"+BridgeService.mSelf.errorStr;
						LuUtil.showOnlyOKDialog(m_context,getString(R.string.str_notice),error,null);
					}
				}
			}.execute();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		forget_code_btn.onDestroy();
		super.onDestroy();
	}
}
