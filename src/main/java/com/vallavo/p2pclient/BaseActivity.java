/*
 * Common base for the app's activities. Each one adds itself to DemoApplication.mSelf when created
 * and removes itself when destroyed. It also hides the title bar and, from KitKat on, makes the
 * status bar translucent. It keeps itself as m_context for dialogs and offers short toast helpers
 * and two login dialogs that end in MainActivity.mSelf.doLogout().
 */
package com.vallavo.p2pclient;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import object.p2pipcam.utils.LuUtil;

public class BaseActivity extends Activity {
	public Context m_context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DemoApplication.mSelf.addActivity(this);

        this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        m_context = this;
    }
    @Override
    protected void onDestroy() {
        DemoApplication.mSelf.removeActivity(this);
        super.onDestroy();
    }
    public void showToast(String content) {
        Toast.makeText(BaseActivity.this, content, Toast.LENGTH_SHORT).show();
    }
    public void showToast(int content) {
        Toast.makeText(BaseActivity.this, getString(content), Toast.LENGTH_SHORT).show();
    }
    /**
     * Confirm dialog whose index 1 choice closes this screen, unless it is MainActivity itself,
     * and then logs out through MainActivity's static instance.
     */
    protected void showLoginFirstAlert() {
    	LuUtil.showCustomConfirmDialog(m_context, getString(R.string.str_notice), getString(R.string.cloud_need_login_first), getString(R.string.str_cancel), getString(R.string.mine_not_login), new object.p2pipcam.utils.LuUtil.LuCustomDialogInterface() {
			
			@Override
			public void didClickedIndex(int index) {
				if(index==1){
					if (!BaseActivity.this.getClass().equals(MainActivity.class)) {
						finish();
					}
					MainActivity.mSelf.doLogout();
				}
			}
		});
    }
    /**
     * Single-button notice; OK runs the same close-then-logout steps as showLoginFirstAlert.
     */
    protected void showNeedLoginAlert(){		
		LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), getString(R.string.global_logined_by_other),new object.p2pipcam.utils.LuUtil.LuConfirmDialogInterface() {
			
			@Override
			public void didClickedOK() {
				if (!BaseActivity.this.getClass().equals(MainActivity.class)) { //账号在别处登录，从别的地方强制跳回MainActivity
					finish();
				}
				MainActivity.mSelf.doLogout();
			}
		});
	}
    
    
}
