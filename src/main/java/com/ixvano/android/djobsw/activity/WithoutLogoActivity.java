/*
 * Shows one URL, passed in the launching Intent, inside a WebView with a progress bar, and routes
 * each navigation by the category number that Util.isAllowWebViewUrl returns. The first load is
 * indirect: a connection check registers a roaming listener, onRoamingSuccess starts a background
 * FutureTask that runs OcspCheckUtil.checkVerifyUrl on the URL, and the result is posted back to
 * the main thread. There the page is loaded in place, handed to JobActivity or an external
 * browser, or an app-update dialog is shown. File inputs on the page go through
 * ACTION_OPEN_DOCUMENT, and onActivityResult returns the picked URI through the stored WebView
 * callback. Back presses walk the WebView history first, and only then cancel the pending task and
 * close the screen.
 */
package com.ixvano.android.djobsw.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.ixvano.android.djobsw.DebugLog;
import com.ixvano.android.djobsw.JobApplication;
import com.ixvano.android.djobsw.R;
import com.ixvano.android.djobsw.auth.AuthParams;
import com.ixvano.android.djobsw.databinding.ActivityWithoutLogoBinding;
import com.ixvano.android.djobsw.dialog.CommonDialog;
import com.ixvano.android.djobsw.roaming.IFRoamingListenerCallback;
import com.ixvano.android.djobsw.roaming.RoamingUtils;
import com.ixvano.android.djobsw.util.OcspCheckUtil;
import com.ixvano.android.djobsw.util.PreferencesUtil;
import com.ixvano.android.djobsw.util.ReviewUtil;
import com.ixvano.android.djobsw.util.Util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Implements IFRoamingListenerCallback so that RoamingUtils can report back through
 * onRoamingSuccess or onRoamingFailure, and the page is only loaded after a success report.
 */
public class WithoutLogoActivity extends AppCompatActivity implements IFRoamingListenerCallback {

    private JobApplication mJobApp;
    /**
     * Set once in onCreate from the NON_LOGO_URL extra. The background caller thread and
     * onPostExecute both read this field, so it must not change while a check is pending.
     */
    private String url;
    /**
     * Holds the most recent load task. The back handler cancels it, and a retry through the
     * roaming callback replaces it with a new one.
     */
    private LoadUrlWebViewTask mLoadUrlWebViewTask;
    private WebView mWebView;
    private ProgressBar mProgress;

    private ActivityWithoutLogoBinding activityWithoutLogo;

    /**
     * Intent extra key under which callers pass the URL to open.
     */
    public static final String NON_LOGO_URL = "non_logo_url";

    /**
     * Request code shared by both file choosers, so onActivityResult can route the picker result
     * to whichever callback is pending.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    public static final int WHITELIST_REQUEST_CODE = 2;
    private static final String TYPE_ALL = "*/*";
    /**
     * Pending single-URI upload callback used by the pre-Lollipop chooser path. WebView waits
     * until it receives a value, so it must be answered exactly once.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending multi-URI callback used on Lollipop and later. At most one is kept, and a newer
     * chooser answers the older one with null first.
     */
    private ValueCallback<Uri[]> mFilePathCallback;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.d("## onCreate");
        mJobApp = (JobApplication) getApplication();

        activityWithoutLogo = DataBindingUtil.setContentView(this, R.layout.activity_without_logo);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The close button finishes the screen and plays the top-in/top-out animation, using
        // overrideActivityTransition on Android 14 and later and overridePendingTransition below
        // that.
        activityWithoutLogo.clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // 画面を閉じる際のアニメーションを設定
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.top_in_anim, R.anim.top_out_anim);
                } else {
                    overridePendingTransition(R.anim.top_in_anim, R.anim.top_out_anim);
                }

            }
        });

        Bundle extras = getIntent().getExtras();

        // The default passed here is the url field, which is still null at this point, so a
        // missing extra leaves url null. The launching Intent must carry extras, or getExtras
        // returns null here.
        url = extras.getString(NON_LOGO_URL, url);
        DebugLog.d("url : " + url);

        // A null or empty URL finishes the activity without building the WebView, so mWebView
        // stays unset.
        if (!TextUtils.isEmpty(url)) {

            initView(url);
        } else {
            DebugLog.d("finish");
            finish();
        }

        Util.setWebviewDebug();

        // Handles back presses through the dispatcher. It goes back in WebView history while
        // history exists, and only then cancels a pending task, so that onPostExecute drops its
        // result, before finishing.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                DebugLog.d("onBackPressed");

                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    if ((mLoadUrlWebViewTask != null) && (!mLoadUrlWebViewTask.isCancelled())) {
                        DebugLog.d("==========================> loadUrlWebViewTask cancel");
                        mLoadUrlWebViewTask.cancel(true);
                    }
                    finish();
                }
            }
        };
        this.getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Only INPUT_FILE_REQUEST_CODE is handled here, and the stored callback is always answered,
     * with null on cancel, then cleared so the next chooser starts fresh.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.d("onActivityResult : requestCode :" + requestCode + " resultCode : " + resultCode + " data : " + data);
        if (requestCode == INPUT_FILE_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri[] results = null;
                // With no pending callback there is nothing to answer, so the result goes to the
                // superclass.
                if (null == mFilePathCallback) {
                    DebugLog.d("mFilePathCallback == null");
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                if (resultCode == RESULT_OK && data != null) {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        DebugLog.d("dataString != null : " + dataString);
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;

            } else {
                if (mUploadMessage == null) {
                    DebugLog.d("mUploadMessage == null");
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                Uri result = null;
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        DebugLog.d("data != null");
                        result = Uri.parse("file://" + Util.getPath(
                                this, data.getData()));
                        DebugLog.d("result : " + result.toString());
                    }
                } else {
                    result = null;
                }

                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Configures the WebView settings, tints the progress bar, installs both clients, then starts
     * the connection and roaming check that leads to the first load. The user-agent and cookie
     * setup follow at the end.
     */
    private void initView(String url) {
        DebugLog.d("initView : " + url);

        mProgress = activityWithoutLogo.progressApp;
        mWebView = activityWithoutLogo.webviewWithoutLogo;
        WebSettings settings = mWebView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);

        // Below Q the tint uses a PorterDuff filter, reading the colour without a theme below M.
        // From Q on it uses BlendModeColorFilter, because the PorterDuff setColorFilter overload
        // is deprecated there.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mProgress.getProgressDrawable().setColorFilter(getResources().getColor(R.color.color_progress), PorterDuff.Mode.SRC_IN);
            } else {
                mProgress.getProgressDrawable().setColorFilter(getResources().getColor(R.color.color_progress, null), PorterDuff.Mode.SRC_IN);
            }
        }
        else
        {
            mProgress.getProgressDrawable().setColorFilter(
                    new BlendModeColorFilter(getResources().getColor(R.color.color_progress, null), BlendMode.SRC_IN));
        }

        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                DebugLog.d("Build.VERSION_CODES.N");
                DebugLog.d("shouldOverrideUrlLoading url:" + request.getUrl().toString());
                // Both the bare and the trailing-slash forms of the top-page URL count as an exact
                // match. The screen reports RESULT_OK to its caller and closes.
                if("https://jobs.example".equals(request.getUrl().toString()) ||
                        "https://jobs.example/".equals(request.getUrl().toString())   ) {
                    // WebView内にTOP画面URLが出現したらthis(WithoutLogoActivity)を終了する
                    DebugLog.d("Top Page URL detected:"+ request.getUrl().toString()+", finishing WithoutLogoActivity()...");
                    setResult( RESULT_OK );
                    finish();
                    return false;
                }
                // Any URL starting with djobswreview opens the in-app review flow. Returning true
                // keeps WebView from trying to load that scheme.
                if(request.getUrl().toString().startsWith( "djobswreview")){
                    DebugLog.d("## [djobswreview]scheme\u8d77\u52d5(Android N over)");
                    ReviewUtil.startAppReview(WithoutLogoActivity.this);
                    return true;
                }
                // Category -999 returns true, so WebView loads nothing. Category 1 sends the URL
                // to JobActivity as URL_WITH_LOGO, with REORDER_TO_FRONT bringing an existing
                // instance forward, and this screen closes. Category 2 opens the URL through
                // Util.goWeb and returns true. Any other value falls through to false, so the page
                // loads here.
                int result = Util.isAllowWebViewUrl(WithoutLogoActivity.this,
                        request.getUrl().toString());
                if ( result != -999) {
                    if ( result == 1) {
                        DebugLog.d("Redirect reject WHITELIST:"+ request.getUrl().toString());
                        Intent intent = new Intent(WithoutLogoActivity.this, JobActivity.class);
                        intent.putExtra("URL_WITH_LOGO", request.getUrl().toString());
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        finish();
                    } else if ( result == 2 ) {
                        DebugLog.d("Redirect allow BLACKLIST:"+ request.getUrl().toString());
                        Util.goWeb(WithoutLogoActivity.this, request.getUrl().toString());
                        return true;
                    } else {
                        DebugLog.d("Redirect reject:"+ request.getUrl().toString());
                    }
                } else {
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                DebugLog.d("shouldOverrideUrlLoading url:" + url);
                if("https://jobs.example".equals(url) ||
                        "https://jobs.example/".equals(url) ) {
                    // WebView内にTOP画面URLが出現したらthis(WithoutLogoActivity)を終了する
                    DebugLog.d("Top Page URL detected:"+ url + ", finishing WithoutLogoActivity()...");
                    setResult( RESULT_OK );
                    finish();
                    return false;
                }

                if(url.startsWith( "djobswreview")){
                    DebugLog.d("## [djobswreview]scheme");
                    ReviewUtil.startAppReview(WithoutLogoActivity.this);
                    return true;
                }

                int result = Util.isAllowWebViewUrl(
                        WithoutLogoActivity.this,
                        url);
                if ( result != -999) {
                    if ( result == 1) {
                        DebugLog.d("Redirect reject WHITELIST:"+ url);
                        Intent intent = new Intent(WithoutLogoActivity.this, JobActivity.class);
                        intent.putExtra("URL_WITH_LOGO", url);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        finish();
                    } else if ( result == 2 ) {
                        DebugLog.d("Redirect allow BLACKLIST:"+ url);
                        Util.goWeb(WithoutLogoActivity.this, url);
                        return true;
                    } else {
                        DebugLog.d("Redirect reject:"+ url);
                    }
                } else {
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                DebugLog.d("onPageStarted url:" + url);
                if (AuthParams.getInstance().parseCookieParams(mJobApp.getConnectedDomain()).isLogin()) {
                    Util.startSetAdidOnCookie(getApplicationContext());
                }
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                DebugLog.d("onPageFinished url:" + url);
                mProgress.setVisibility(View.INVISIBLE);

                CookieManager cookieManager;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager = CookieManager.getInstance();
                    cookieManager.flush();
                } else {
                    CookieSyncManager.createInstance(getApplicationContext()).sync();
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                DebugLog.d("Basic Auth disable");
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // エラーダイアログを表示
                if(!Util.checkConnection(WithoutLogoActivity.this)) {
                    DebugLog.d("Check internet connection is false ");
                    showErrorConnectionDialog();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                // エラーダイアログを表示
                if (request.isForMainFrame()) {
                    if (!Util.checkConnection(WithoutLogoActivity.this)) {
                        DebugLog.d("Check internet connection is false ");
                        showErrorConnectionDialog();
                    }
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                DebugLog.d("onProgressChanged : " + newProgress);

                // newProgress runs from 0 to 100 and maps straight onto the bar's default range.
                mProgress.setProgress(newProgress);
            }

            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                DebugLog.d("MyWebChromeClient openFileChooser For 4.1 <= Android < 5.0");
                DebugLog.d("openFileChooser uploadFile :" + uploadFile + " acceptType :" + acceptType + " capture :"+capture);

                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }

                mUploadMessage = uploadFile;

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(TYPE_ALL);

                if (!TextUtils.isEmpty(acceptType)) {
                    DebugLog.d("fileChooserParams.getAcceptTypes : " + acceptType);
                    intent.setType(acceptType);
                } else {
                    DebugLog.d("fileChooserParams.getAcceptTypes : null");
                }

                startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);

            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                DebugLog.d("MyWebChromeClient openFileChooser For Android 5.0+");

                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;


                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(TYPE_ALL);

                for (String acceptType : fileChooserParams.getAcceptTypes()) {
                    DebugLog.d("getAcceptTypes :" + acceptType);
                if (!TextUtils.isEmpty(acceptType)) {
                    DebugLog.d("fileChooserParams.getAcceptTypes : !null");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
                } else {
                    DebugLog.d("fileChooserParams.getAcceptTypes : null");
                    }
                }
                startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);
                return true;
            }
        });

        // 接続チェック
        if(Util.checkConnection(this)) {
            DebugLog.d("Check internet connection is true ");
            RoamingUtils.roamingListenerRegister(WithoutLogoActivity.this, WithoutLogoActivity.this);
        } else {
            // 未接続ならエラーダイアログを表示
            DebugLog.d("Check internet connection is false ");
            showErrorConnectionDialog();
        }

        // Built-in zoom stays enabled for pinch gestures, while the on-screen zoom buttons are
        // hidden.
        settings.setDisplayZoomControls(false);
        String userAgent = settings.getUserAgentString();
        // The app token and the stored ID_MANAGE_APP_VERSION are appended to the WebView default,
        // giving "<default UA> com.ixvano.android.djobsw 1200 <version>".
        userAgent +=  " com.ixvano.android.djobsw 1200";
        userAgent += " " + PreferencesUtil.getString(this, "ID_MANAGE_APP_VERSION", "");
        DebugLog.d("User-Agent:" + userAgent);
        settings.setUserAgentString(userAgent);

        //Cookieの許可
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }
    }

    /**
     * Shows the no-connection dialog. Its retry listener reruns checkNetworkBeforeLoadWebView, so
     * each retry either reopens this dialog or registers for roaming again.
     */
    private void showErrorConnectionDialog() {
        DebugLog.d(" show error connection dialog");
        CommonDialog.show(this,
                R.string.dialog_title_not_connection,
                R.string.dialog_server_connection,
                null,
                R.string.btn_dialog_ok,
                null,
                R.string.btn_retry,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkNetworkBeforeLoadWebView();
                    }
                });
    }

    /**
     * Creates a new single-thread executor for each call. Calling shutdown right after execute
     * still lets the submitted task run, and the thread then ends. LoadUrlWebViewCaller reads the
     * url field rather than this argument, and onRoamingSuccess passes that same field.
     */
    private void loadUrlWebView(String url) {
        DebugLog.d("loadUrlWebView");
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Callable<Integer> callable = new LoadUrlWebViewCaller();
        mLoadUrlWebViewTask = new LoadUrlWebViewTask(callable);
        executorService.execute(mLoadUrlWebViewTask);
        executorService.shutdown();
    }

    /**
     * Same connection-then-roaming step as the end of initView, used by the dialog's retry button.
     */
    private void checkNetworkBeforeLoadWebView() {
        DebugLog.d(" check network before loading webView");
        if (Util.checkConnection(this)) {
            DebugLog.d(" check connection true");
            RoamingUtils.roamingListenerRegister(this, this);
        } else {
            DebugLog.d(" check connection false ");
            showErrorConnectionDialog();
        }
    }

    /**
     * Single-button dialog whose action calls Util.updateNewVer. It is shown when the background
     * check returns 1.
     */
    private void showSslErrorDialog() {
        DebugLog.d("show error ssl error");
        // 最新アプリ版へ誘導するダイアログを表示(OKのみ表示)
        CommonDialog.show(this,
                R.string.dialog_title_app_ver_up,
                R.string.dialog_app_ver_up,
                null,
                R.string.btn_app_ver_up,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Util.updateNewVer(WithoutLogoActivity.this);
                    }
                });
    }

    /**
     * Runs on the executor thread. Category -999 yields null, and category 2 yields -9999 without
     * a certificate check. Every other category returns checkVerifyUrl's code; for example, a URL
     * of category 0 whose check returns 0 is later loaded in place.
     */
    private class LoadUrlWebViewCaller implements Callable<Integer> {

        @Override
        public Integer call() throws Exception {
            DebugLog.d("doInBackground");
            Integer result = null;
            // 開こうとしているURLがブラックリストURLかチェック
            int urlType = Util.isAllowWebViewUrl(
                    WithoutLogoActivity.this, url);
            if ( urlType != -999) {
                if ( urlType != 2 ) {
                    DebugLog.d("NOT blacklist:" + url);
                    OcspCheckUtil ocspCheckUtil = new OcspCheckUtil();
                    result = ocspCheckUtil.checkVerifyUrl( WithoutLogoActivity.this, url);
                } else {
                    // ブラックリストURLの場合は別タブで開く
                    DebugLog.d("Redirect blacklist :" + url);
                    result = -9999;
                }
            } else {
                DebugLog.d("Not URL");
            }
            return result;
        }

    }

    /**
     * FutureTask whose done hook turns the background result into UI work on the main thread.
     */
    private class LoadUrlWebViewTask extends FutureTask<Integer> {

        /**
         * Written on the worker thread in done and read by the posted runnable. It stays null on
         * failure or cancellation.
         */
        private Integer result = null;

        public LoadUrlWebViewTask(Callable<Integer> callable) {
            super(callable);
        }

        /**
         * タスク終了時に実行されるメソッド
         */
        @Override
        protected void done() {
            // get() does not block here because done runs only after the task has completed. A
            // cancellation or exception is logged, and the result stays null.
            try {
                this.result = get();
            } catch (ExecutionException | CancellationException e) {
                DebugLog.e(e.getMessage(),e);
            } catch (InterruptedException e) {
                DebugLog.e(e.getMessage(),e);
            }

            // MainThread上で結果を処理するため、Handlerを使用
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    DebugLog.d("mainThread=" + Thread.currentThread().equals(Looper.getMainLooper().getThread()));
                    LoadUrlWebViewTask.this.onPostExecute(result);
                }
            });
        }

        /**
         * Stops early for a cancelled task. Code 0 re-evaluates the category: 1 starts JobActivity
         * with URL_BUNDLE without closing this screen, 2 opens the URL externally, and any other
         * value except -999 loads it in the WebView. Code 1 shows the update dialog, -9999 opens
         * externally, and anything else, including null, is only logged.
         */
        private void onPostExecute(Integer result) {
            DebugLog.d("result == : " + result);

            if (isCancelled()) {
                return;
            }

            if (result != null) {
                if (result == 0) {
                    // 開いても良いURLなので開く
                    int urlType = Util.isAllowWebViewUrl(
                            WithoutLogoActivity.this, url);
                    if ( urlType != -999) {
                        if ( urlType == 1) {
                            DebugLog.d("allow WhiteList:" + url);
                            Intent intentJob = new Intent(WithoutLogoActivity.this, JobActivity.class);
                            intentJob.putExtra("URL_BUNDLE", url);
                            startActivity(intentJob);

                        }else if ( urlType == 2) {
                            DebugLog.d("allow BlackList:" + url);
                            Util.goWeb(WithoutLogoActivity.this, url);
                        } else {
                            DebugLog.d("Not BLACKLIST & WHITELIST : " + url);
                            mWebView.loadUrl(url);
                        }
                    }
                } else if (result == 1) {
                    // SSL証明書無効・期限切れ
                    showSslErrorDialog();
                } else if (result == -9999) {
                    // ブラックリストURLの場合は別タブで開く
                    Util.goWeb(WithoutLogoActivity.this, url);
                } else {
                    // 失敗
                    DebugLog.d("Error");
                }
            }

        }
    }

    @Override
    public void onRoamingSuccess() {
        DebugLog.d("onRoamingSuccess");
        loadUrlWebView(url);
    }

    @Override
    public void onRoamingFailure() {
        DebugLog.d("onRoamingFailure");
        finish();
        // プロセスを強制終了させる
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
