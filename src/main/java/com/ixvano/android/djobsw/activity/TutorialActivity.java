/*
 * Shows a bundled HTML tutorial in a JavaScript-enabled WebView. When the user finishes it, the
 * tutorial is marked as seen and the user is routed to the job screen or the login screen.
 * Finishing is detected in two ways: the bottom button, or navigation to a fixed marker URL that
 * the WebView client intercepts. checkLogin picks the next screen from the cookie login state of
 * the connected domain and forwards any URL_APPLINKS extra.
 */
package com.ixvano.android.djobsw.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingUtil;

import com.ixvano.android.djobsw.DebugLog;
import com.ixvano.android.djobsw.JobApplication;
import com.ixvano.android.djobsw.R;
import com.ixvano.android.djobsw.auth.AuthParams;
import com.ixvano.android.djobsw.databinding.ActivityTutorialBinding;
import com.ixvano.android.djobsw.util.PreferencesUtil;
import com.ixvano.android.djobsw.util.Util;

public class TutorialActivity extends Activity {

    private ActivityTutorialBinding mActivityTutorialBinding;
    private JobApplication mJobApp;
    private WebView mWebView;
    private RelativeLayout mBtnRedirect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJobApp = (JobApplication) getApplication();
        mActivityTutorialBinding = DataBindingUtil.setContentView(this, R.layout.activity_tutorial);
        initView();
        initData();
        redirectActivity();
    }

    /**
     * To set views for activity
     */
    private void initView() {
        mWebView = mActivityTutorialBinding.tutorialWebview;
        mBtnRedirect = mActivityTutorialBinding.tutorialBottomButton;
        mWebView.getSettings().setJavaScriptEnabled(true);

    }

    /**
     * To set data for activity
     */
    private void initData() {
        mWebView.loadUrl("file:///android_asset/tutorial/index.html");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                DebugLog.d("Tutorial shouldOverrideUrlLoading : " + url);
                // Every navigation returns true, so no link ever loads inside the tutorial; only
                // the marker URL has an effect, which is to clear FLAG_DISPLAY_TUTORIAL and leave.
                if (url.equals("file:///android_asset/tutorial/djobstartURL")) {
                    PreferencesUtil.putBoolean(getApplicationContext(), "FLAG_DISPLAY_TUTORIAL", false);
                    checkLogin();
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                DebugLog.d("Tutorial shouldOverrideUrlLoading : " + request.getUrl().toString());
                if (request.getUrl().toString().equals("file:///android_asset/tutorial/djobstartURL")) {
                    PreferencesUtil.putBoolean(getApplicationContext(), "FLAG_DISPLAY_TUTORIAL", false);
                    checkLogin();
                }
                return  true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // On every page start the cookie login state is checked, and
                // Util.startSetAdidOnCookie runs only for a logged-in session.
                AuthParams authParams = AuthParams.getInstance().parseCookieParams(mJobApp.getConnectedDomain());
                if (authParams.isLogin()) {
                    Util.startSetAdidOnCookie(getApplicationContext());
                }
                DebugLog.d("Tutorial onPageStarted URL : " + url);
            }
        });
    }

    /**
     * To handle event on view
     */
    private void redirectActivity() {
        mBtnRedirect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the flag before leaving gives the same result as reaching the marker
                // URL, so both exits behave the same way.
                PreferencesUtil.putBoolean(getApplicationContext(), "FLAG_DISPLAY_TUTORIAL", false);
                checkLogin();
            }
        });
    }

    private void checkLogin() {
        Intent intent;
        AuthParams authParams = AuthParams.getInstance().parseCookieParams(mJobApp.getConnectedDomain());
        if (authParams.isLogin()) {
            intent = new Intent(this, JobActivity.class);
            // Tells JobActivity that the login came from an existing cookie.
            intent.putExtra("FLAG_HAS_COOKIE_LOGIN",true);
        } else {
            // not logged in: go to login screen
            intent = new Intent(this, LoginActivity.class);
        }
        // Forwarded on both paths; if the extra is absent, null is passed on.
        intent.putExtra("URL_APPLINKS", getIntent().getStringExtra("URL_APPLINKS"));
        startActivity(intent);
        // Finishing keeps the tutorial off the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

}
