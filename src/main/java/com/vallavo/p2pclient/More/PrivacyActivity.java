/*
 * Shows either a privacy policy or a user agreement in a WebView. The intent's int extra "type"
 * chooses: 1 loads the service agreement, while 2 or a missing extra loads the privacy policy. The
 * page depends on whether the default locale's language is "zh" and on whether
 * LuUtil.g_current_oem equals the one OEM constant checked. For that OEM the same page loads for
 * every language. Links tapped in the page open inside the same WebView.
 */
package com.vallavo.p2pclient.More;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.R;

import java.util.Locale;

import object.p2pipcam.utils.LuUtil;

public class PrivacyActivity extends BaseActivity {
    private final String TAG = "PrivacyActivity";
    private Context mContext = null;
    private WebView mWebview = null;

    /**
     * Values for the "type" extra read in initView; any other value leaves the title text
     * unchanged and loads no page.
     */
    public static final int LuPrivacyActivityType_service = 1;
    public static final int LuPrivacyActivityType_privacy = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_privacy);
        LuUtil.translucentStatusBar(this,true);

        initView();
    }

    private void initView() {
        View v = findViewById(R.id.back_btn);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mWebview = (WebView) findViewById(R.id.privacy_webview);
        // Loading the URL in this view and returning true keeps every link inside this WebView
        // instead of handing it to another app.
        mWebview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // The page title goes to the activity's title, not to the title TextView, which keeps the
        // fixed string set below.
        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                PrivacyActivity.this.setTitle(title);
            }
        });

        // A missing extra defaults to the privacy page.
        int type = getIntent().getIntExtra("type",LuPrivacyActivityType_privacy);
        if(type == LuPrivacyActivityType_privacy) {
            TextView titleTextView = (TextView)findViewById(R.id.tv_camera_setting);
            titleTextView.setText(getString(R.string.lu_privacy_dialog_key_privacy));
            // getLanguage gives only the language code, so every Chinese locale, such as zh_CN or
            // zh_TW, takes the "zh" branch; the code is also logged.
            String language = Locale.getDefault().getLanguage();
            Log.d(TAG,"language is "+language);
            if (language.equals("zh")) {
                // 如果系统选择是中文，则根据版本的oem选择链接
                if(LuUtil.g_current_oem == LuUtil.g_oem_sxlink) {
                    // The same link as in the non-Chinese branch, so for this OEM the language
                    // makes no difference.
                    mWebview.loadUrl("http://www.oem-portal.example/nd.jsp?id=8");
                }
                else {
                    mWebview.loadUrl("http://www.camera-cloud.example/download/loadstr/file/policy/kfProPrivacyPolicyCn.html");
                }
            } else {
                // 其他语言，根据版本的oem选择英文链接
                if(LuUtil.g_current_oem == LuUtil.g_oem_sxlink) {
                    mWebview.loadUrl("http://www.oem-portal.example/nd.jsp?id=8");
                }
                else {
                    mWebview.loadUrl("http://www.camera-cloud.example/download/loadstr/file/policy/KingfisherProPrivacyPolicyEn.html");
                }
            }
        } else if(type == LuPrivacyActivityType_service) {
            TextView titleTextView = (TextView)findViewById(R.id.tv_camera_setting);
            titleTextView.setText(getString(R.string.lu_privacy_dialog_key_service));
            String language = Locale.getDefault().getLanguage();
            Log.d(TAG,"language is "+language);
            if (language.equals("zh")) {
                // 如果系统选择是中文，则根据版本的oem选择链接
                if(LuUtil.g_current_oem == LuUtil.g_oem_sxlink) {
                    // Again the same link for both language branches.
                    mWebview.loadUrl("http://www.oem-portal.example/nd.jsp?id=7");
                }
                else {
                    mWebview.loadUrl("http://www.camera-cloud.example/download/loadstr/file/policy/kingfisherProUserAgreementCn.html");
                }
            } else {
                // 其他语言，根据版本的oem选择英文链接
                if(LuUtil.g_current_oem == LuUtil.g_oem_sxlink) {
                    mWebview.loadUrl("http://www.oem-portal.example/nd.jsp?id=7");
                }
                else {
                    mWebview.loadUrl("http://www.camera-cloud.example/download/loadstr/file/policy/kingfisherProUserAgreementEn.html");
                }
            }
        }
    }
}
