/*
 * Shows the terms of use in a WebView and records acceptance once the user ticks the checkbox and
 * presses the accept button. At creation the views are bound, and the accept button starts gray
 * and unclickable. The WebView clients are installed, and if a connection exists a roaming
 * listener is registered. On roaming success the privacy-policy page is loaded, but only after a
 * background OcspCheckUtil check returns 0. Allowed URLs and the two terms hosts stay inside the
 * WebView, and other links go to Util.goWeb. When a page finishes, the WebView's bottom margin is
 * adjusted and either the footer or the detail button is shown, depending on the page.
 */
package com.ixvano.android.djobsw.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.ixvano.android.djobsw.DebugLog;
import com.ixvano.android.djobsw.JobApplication;
import com.ixvano.android.djobsw.R;
import com.ixvano.android.djobsw.auth.AuthParams;
import com.ixvano.android.djobsw.databinding.ActivityTermsOfUseBinding;
import com.ixvano.android.djobsw.dialog.CommonDialog;
import com.ixvano.android.djobsw.roaming.IFRoamingListenerCallback;
import com.ixvano.android.djobsw.roaming.RoamingUtils;
import com.ixvano.android.djobsw.util.OcspCheckUtil;
import com.ixvano.android.djobsw.util.PreferencesUtil;
import com.ixvano.android.djobsw.util.Util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class TermsOfUseActivity extends AppCompatActivity implements View.OnClickListener,
        IFRoamingListenerCallback {

    private static final String TERMS_URL = "terms.example/";
    private static final String TERMS_URL_OLD = "terms-legacy.example/";
    private static final String HTTPS = "https://";

    private ActivityTermsOfUseBinding mActivityTermsOfUseBinding;
    private JobApplication mJobApp;
    private WebView mWebViewTerm;
    private CheckBox mCheckBox;
    private Button mBtnAcceptTerm;
    /**
     * Mirrors the checkbox state; onClick stores acceptance and returns RESULT_OK only while this
     * is true.
     */
    private boolean mIsAcceptTerm = false;
    private ProgressBar mProgress;
    private LinearLayout mFooterLayout;
    private Button mTermOfUseDetailButton;
    /**
     * The WebView's own layout params object; onPageFinished changes its bottomMargin to a
     * button-height dimension and reapplies it with setLayoutParams.
     */
    private RelativeLayout.LayoutParams mScrollViewParams;

    /**
     * Policy version read from the launching intent and saved to preferences when the user
     * accepts.
     */
    private int mPolicyVer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJobApp = (JobApplication) getApplication();
        mActivityTermsOfUseBinding = DataBindingUtil.setContentView(this, R.layout.activity_terms_of_use);
        // initView must run first, because initData uses mWebViewTerm, mCheckBox and
        // mBtnAcceptTerm, which are assigned there.
        initView();
        initData();
    }

    /**
     * To set default views and events
     */
    private void initView() {
        mWebViewTerm = mActivityTermsOfUseBinding.webviewTermofuse;
        mCheckBox = mActivityTermsOfUseBinding.checkbox;
        mBtnAcceptTerm = mActivityTermsOfUseBinding.btnAccepterm;
        mProgress = mActivityTermsOfUseBinding.progressApp;
        mFooterLayout = mActivityTermsOfUseBinding.footerLayout;
        // The footer and the detail button both start hidden; onPageFinished reveals whichever one
        // matches the page that was loaded.
        mFooterLayout.setVisibility(View.INVISIBLE);
        mBtnAcceptTerm.setOnClickListener(this);
        mScrollViewParams = (RelativeLayout.LayoutParams) mWebViewTerm.getLayoutParams();
        mTermOfUseDetailButton = mActivityTermsOfUseBinding.termOfUseDetailButton;
        mTermOfUseDetailButton.setVisibility(View.INVISIBLE);
        // The detail button reloads the privacy policy through loadUrlWebView, so the certificate
        // check runs again before every load.
        mTermOfUseDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUrlWebView("https://policy.example/application-privacy-policy");
            }
        });

        // The callback is enabled from the start, so Back always steps through WebView history
        // first and closes the screen only when there is nothing to go back to.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                DebugLog.d("onBackPressed");
                if (mWebViewTerm.canGoBack()) {
                    mWebViewTerm.goBack();
                } else {
                    finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    /**
     * To set or get default data
     */
    private void initData() {
        initWebView();
        // getExtras() is dereferenced directly, so the activity must be started with an extras
        // bundle; if the key is absent, getInt returns 0.
        mPolicyVer = getIntent().getExtras().getInt(SplashActivity.KEY_INTENT_POLICY_VERSION);
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps mIsAcceptTerm, clickability and colour in step: checking enables the
                // button and turns it green, and unchecking turns it gray and unclickable again.
                if (buttonView.isChecked()) {
                    DebugLog.d("checkbox is checked");
                    mIsAcceptTerm = true;
                    mBtnAcceptTerm.setClickable(true);
                    // Below LOLLIPOP_MR1 the one-argument getDrawable is used; otherwise the
                    // themed overload is called with a null theme.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                        mBtnAcceptTerm.setBackground(getResources().getDrawable(R.drawable.btn_green));
                    } else {
                        mBtnAcceptTerm.setBackground(getResources().getDrawable(R.drawable.btn_green, null));
                    }

                } else {
                    DebugLog.d("checkbox not checked");
                    mIsAcceptTerm = false;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                        mBtnAcceptTerm.setBackground(getResources().getDrawable(R.drawable.btn_gray));
                    } else {
                        mBtnAcceptTerm.setBackground(getResources().getDrawable(R.drawable.btn_gray, null));
                    }
                    mBtnAcceptTerm.setClickable(false);

                }
            }
        });
        // Setting the listener does not fire it for the current state, so the initial clickability
        // and gray background are applied here by hand.
        if (!mCheckBox.isChecked()) {
            mBtnAcceptTerm.setClickable(false);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            mBtnAcceptTerm.setBackground(getResources().getDrawable(R.drawable.btn_gray));
        } else {
            mBtnAcceptTerm.setBackground(getResources().getDrawable(R.drawable.btn_gray, null));
        }
    }

    /**
     * To handle event for view
     * @param v
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_accepterm){
            // The accept button is unclickable while the box is unchecked, so this flag is a
            // second guard on the same state.
            if(mIsAcceptTerm){
                DebugLog.d(" mIsAcceptTerm true");
                // Store the agreed policy version
                PreferencesUtil.putInt(this,
                        "POLICY_LAST_AGREED_VERSION", 1200);
                // Besides the fixed agreed-version value above, the version received in the intent
                // is saved under its own key.
                PreferencesUtil.putInt(this, "INIT_JSON_POLICY_VERSION", mPolicyVer);
                // The caller receives RESULT_OK only on this path; the else branch finishes
                // without setResult, which leaves the default RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            } else {
                DebugLog.d(" mIsAcceptTerm false");
                finish();
            }
        }
    }

    /**
     * To handle screen redirect
     *
     * @param clz
     */
    private void redirectActivity(Class<?> clz) {
        // Finishes after starting the target, so this screen is not left on the back stack.
        Intent intent = new Intent(this, clz);
        startActivity(intent);
        finish();
    }

    /**
     * To set view for Webview
     */
    private void initWebView() {
        DebugLog.d("start onLoadedView");
        mWebViewTerm.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (Util.isAllowWebViewUrl(TermsOfUseActivity.this, url)
                        == 1
                        || url.startsWith(HTTPS + TERMS_URL)
                        || url.startsWith(HTTPS + TERMS_URL_OLD)
                        || url.startsWith("https://policy.example/application-privacy-policy")) {
                    DebugLog.d("Redirect allow:" + url);
                    return false;
                }
                Util.goWeb(TermsOfUseActivity.this, url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Util.isAllowWebViewUrl(TermsOfUseActivity.this, request.getUrl().toString())
                        == 1
                        || request.getUrl().toString().startsWith(HTTPS + TERMS_URL)
                        || request.getUrl().toString().startsWith(HTTPS + TERMS_URL_OLD)
                        || request.getUrl().toString().startsWith("https://policy.example/application-privacy-policy")) {
                    DebugLog.d("Redirect allow:" + request.getUrl().toString());
                    return false;
                }
                Util.goWeb(TermsOfUseActivity.this, request.getUrl().toString());
                return true;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                DebugLog.d("Basic Auth disable");
                // The default WebViewClient implementation cancels the auth request, so pages that
                // need HTTP authentication do not load here.
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // When a new page starts, the control belonging to the other page is hidden: the
                // privacy policy hides the detail button, and any other page hides the footer.
                if (url.startsWith("https://policy.example/application-privacy-policy")) {
                    mTermOfUseDetailButton.setVisibility(View.INVISIBLE);
                } else {
                    mFooterLayout.setVisibility(View.INVISIBLE);
                }
                DebugLog.d("onPageStarted url:" + url);
                // Login state is read from the cookies of the connected domain on every page
                // start, and Util.startSetAdidOnCookie runs only when it reports a login.
                AuthParams authParams = AuthParams.getInstance().parseCookieParams(mJobApp.getConnectedDomain());
                if (authParams.isLogin()) {
                    Util.startSetAdidOnCookie(getApplicationContext());
                }
                // Shown here, updated by onProgressChanged, and hidden again in onPageFinished.
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgress.setVisibility(View.INVISIBLE);
                if (url.startsWith("https://policy.example/application-privacy-policy")) {
                    // getIdentifier looks the dimension up by name at runtime; if no such resource
                    // exists it returns 0, and getDimensionPixelSize(0) throws
                    // Resources.NotFoundException.
                    mScrollViewParams.bottomMargin = getResources()
                            .getDimensionPixelSize(getResources().getIdentifier("button_height", "dimen", getPackageName()));
                    mWebViewTerm.setLayoutParams(mScrollViewParams);
                    mFooterLayout.setVisibility(View.VISIBLE);
                } else if (Util.isAllowWebViewUrl(TermsOfUseActivity.this, url)
                        == 1
                        || url.startsWith(HTTPS + TERMS_URL)
                        || url.startsWith(HTTPS + TERMS_URL_OLD)) {
                    mScrollViewParams.bottomMargin = getResources()
                            .getDimensionPixelSize(getResources().getIdentifier("terms_of_use_button_height", "dimen", getPackageName()));
                    mWebViewTerm.setLayoutParams(mScrollViewParams);
                    mTermOfUseDetailButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
        mWebViewTerm.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to the requesting origin for this request only, because
                // retain is false.
                callback.invoke(origin, true, false);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgress.setProgress(newProgress);
            }
        });
        // Without a connection, the error dialog is shown instead; its Retry button repeats this
        // same check through checkNetworkBeforeLoadWebView.
        if(Util.checkConnection(this)){
            DebugLog.d("Check internet connection is true ");
            RoamingUtils.roamingListenerRegister(this,this);
        } else {
            DebugLog.d("Check internet connection is false ");
            showErrorConnectionDialog();
        }
    }

    private void loadUrlWebView(String webUrl) {
        DebugLog.d("loadUrlWebView");
        // Each call creates its own single-thread executor and shuts it down right after queuing,
        // so the thread ends once the one task completes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        LoadUrlWebViewCaller caller = new LoadUrlWebViewCaller(webUrl);
        LoadUrlWebViewTask task = new LoadUrlWebViewTask(caller, webUrl);
        executor.execute(task);
        executor.shutdown();
    }

    private void showErrorConnectionDialog() {
        DebugLog.d(" show error connection dialog");
        CommonDialog.show(this,
                R.string.dialog_title_not_connection,
                R.string.dialog_server_connection,
                null,
                R.string.btn_dialog_ok,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The OK button ends the whole app through onRoamingFailure instead of
                        // only closing the dialog.
                        onRoamingFailure();
                    }
                },
                R.string.btn_retry,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkNetworkBeforeLoadWebView();
                    }
                });
    }

    @Override
    public void onRoamingFailure() {
        finish();
        // Killing the process after finish() ends the whole app, not just this screen.
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onRoamingSuccess() {
        // The first page shown is the privacy policy, loaded only after the background check.
        loadUrlWebView("https://policy.example/application-privacy-policy");
    }

    private void checkNetworkBeforeLoadWebView() {
        DebugLog.d(" check network before loading webView");
        if(Util.checkConnection(this)){
            DebugLog.d(" check connection true");
            // Registering again hands the outcome to onRoamingSuccess or onRoamingFailure, just as
            // the first attempt in initWebView does.
            RoamingUtils.roamingListenerRegister(this,this);
        } else {
            DebugLog.d(" check connection false ");
            showErrorConnectionDialog();
        }
    }

    private void showSslErrorDialog() {
        DebugLog.d("show error ssl error");
        // Shown when the check returns 1; unlike the connection dialog, it offers no retry button.
        CommonDialog.show(this,
                R.string.dialog_title_not_connection,
                R.string.dialog_ocsp_error,
                null,
                R.string.btn_dialog_ok,
                null);
    }

    /**
     * Runs on the executor thread and returns the raw code from checkVerifyUrl for this URL, which
     * onPostExecute later interprets.
     */
    private class LoadUrlWebViewCaller implements Callable<Integer> {
        private String url;

        LoadUrlWebViewCaller(String url) {
            this.url = url;
        }

        @Override
        public Integer call() {
            DebugLog.d("call LoadUrlWebViewTask");
            OcspCheckUtil ocspCheckUtil = new OcspCheckUtil();
            return ocspCheckUtil.checkVerifyUrl(TermsOfUseActivity.this, url);
        }
    }

    /**
     * Wraps the caller so that done() runs once the check completes, then posts the result to the
     * main looper, because the WebView and dialogs must be touched on the UI thread.
     */
    private class LoadUrlWebViewTask extends FutureTask<Integer> {
        private String url;
        /**
         * Stays null if get() throws; onPostExecute then does nothing, and the WebView keeps its
         * current page.
         */
        private Integer result = null;

        public LoadUrlWebViewTask(Callable<Integer> callable, String url) {
            super(callable);
            this.url = url;
        }

        @Override
        protected void done() {
            try {
                // get() does not block here, because done() is only called after the task has
                // finished.
                result = get();
            } catch (ExecutionException e) {
                DebugLog.e(e.getMessage(), e);
            } catch (InterruptedException e) {
                DebugLog.e(e.getMessage(), e);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DebugLog.d("mainThread=" + Thread.currentThread().equals(getMainLooper().getThread()));
                    onPostExecute(result);
                }
            });
        }

        private void onPostExecute(Integer result) {
            // A code of 0 loads the URL, 1 shows the SSL dialog, and any other value shows the
            // connection dialog with its retry. For example, a result of 2 leads to
            // showErrorConnectionDialog.
            if (result != null) {
                if (result.intValue() == 0) {
                    mWebViewTerm.loadUrl(url);
                }
                else if (result.intValue() == 1){
                    showSslErrorDialog();
                }
                else {
                    showErrorConnectionDialog();
                }
            }
        }
    }
}
