/*
 * Runs the launch screen: after a network and roaming check it downloads an init JSON from the
 * connected domain, then decides where the user goes next. The fetch runs on a single worker
 * thread through GetJsonAppVersion, which posts the resulting Bundle back to the main thread,
 * where onPostExecute turns it into an error dialog or a call to loadData. loadData caches server
 * flags in preferences and, after a minimum display time, mRunnable drives checkOnPaused.
 * checkOnPaused chains the app-version, policy-version, tutorial, launch-source and login checks
 * into one activity start. isSplashEnd is shared state: on Android 12 and later it gates drawing,
 * and it is set whenever a dialog must become visible.
 */
package com.ixvano.android.djobsw.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixvano.android.djobsw.BuildConfig;
import com.ixvano.android.djobsw.DebugLog;
import com.ixvano.android.djobsw.JobApplication;
import com.ixvano.android.djobsw.R;
import com.ixvano.android.djobsw.auth.AuthParams;
import com.ixvano.android.djobsw.bean.SplashResponseBean;
import com.ixvano.android.djobsw.dialog.CommonDialog;
import com.ixvano.android.djobsw.push.FCMActionHandler;
import com.ixvano.android.djobsw.roaming.IFRoamingListenerCallback;
import com.ixvano.android.djobsw.roaming.RoamingUtils;
import com.ixvano.android.djobsw.util.PreferencesUtil;
import com.ixvano.android.djobsw.util.Util;
import com.ixvano.android.library.aplbasepush.APLBase;
import com.ixvano.android.library.aplbasepush.APLBaseDefine;
import com.ixvano.android.ocsplib.OcspURLConnection;
import com.ixvano.android.ocsplib.OcspUtil;
import com.ixvano.android.ocsplib.exception.OcspParameterException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.net.ssl.SSLException;

public class SplashActivity extends AppCompatActivity implements IFRoamingListenerCallback {

    /**
     * Extra keys read by TermsOfUseActivity; toActivityTermOfUse puts the server app and policy
     * versions under them.
     */
    public static final String KEY_INTENT_POLICY_VERSION = "KEY_POLICY_VERSION";
    public static final String KEY_INTENT_APP_VERSION = "KEY_APP_VERSION";

    /**
     * Bundle keys passed from connectDomain to onPostExecute; only the presence of a key is
     * tested, and each stores its own name as the value.
     */
    private static final String NO_INTERNET_CONNECTION = "no_internet_connection";
    private static final String RESPONSE_DATA = "response_data";
    private static final String SSL_ERROR = "SSL_ERROR";
    /**
     * Request code matched in onActivityResult to resume the flow after the terms screen returns.
     */
    private static final int TERMSOFUSE_ACTIVITY_REQUEST_CODE = 1;

    /**
     * Minimum splash time measured in checkSplashDelayAndGoNext; the half value is the retry
     * interval of mRunnable.
     */
    protected final long MIN_TIME_DELAY_ACTIVITY = 1000;
    protected final long MIN_TIME_DELAY_HALF_ACTIVITY = 500;

    /**
     * Set when a fetch starts in getJsonAppVersion, so a retry from the error dialog restarts the
     * measured display time.
     */
    private long mStartTime;
    protected long mEndTime;

    /**
     * Kept in step with onResume and onPause; checkOnPaused does nothing while it is true, so no
     * next screen or dialog is started from the background.
     */
    private boolean mIsActivityPaused = false;
    /**
     * Parsed from the server response in loadData; both stay 0 until a response with both versions
     * arrives.
     */
    public int mAppVersion;
    public int mPolicyVersion;
    /**
     * Link URL taken from the launch intent in onCreate; redirectActivity and checkLogin forward
     * it only when it is non-empty.
     */
    private String mAppLinksUrl = null;
    /**
     * Null until loadData reads a response that carries the flag; while it is null, checkOnPaused
     * leaves the activity aliases unchanged.
     */
    private Boolean mFlagAppLinks = null;
    private JobApplication mJobApp;
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Returned by the pre-draw listener, so on Android 12 and later nothing is drawn until it
     * turns true; each dialog path sets it so that the dialog can appear.
     */
    private boolean isSplashEnd = false;

    public SplashActivity() {
        mHandler = new Handler(Looper.getMainLooper());
        // Each run reposts itself after 500 ms and then checks. While the activity is paused,
        // checkOnPaused returns early, so the repost retries the check once it resumes; a check
        // that runs removes the repost. onDestroy removes any pending post.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                mHandler.postDelayed(this, MIN_TIME_DELAY_HALF_ACTIVITY);
                checkOnPaused();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJobApp = (JobApplication) getApplication();
        isSplashEnd = false;

        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            DebugLog.d("## onCreate : Intent#getAction()=" + action);
            // Only a launcher start gets the draw gate; starts from links or other actions draw
            // right away.
            if (action != null && action.equals(Intent.ACTION_MAIN)) {
                DebugLog.d("## onCreate : LAUNCHER");
                // SDK 31 (Android 12)以上の場合のみスプラッシュ終了まで描画を抑止する
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    View content = findViewById(android.R.id.content);
                    ViewTreeObserver observer = content.getViewTreeObserver();
                    // Returning false from onPreDraw cancels the current frame; the listener stays
                    // registered, so drawing resumes on the first pass after isSplashEnd becomes
                    // true.
                    observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
                        @Override
                        public boolean onPreDraw() {
                            DebugLog.d("## onPreDraw");
                            return isSplashEnd;
                        }
                    });
                }
            } else {
                DebugLog.d("## onCreate : not LAUNCHER");
            }
        }

        setContentView(R.layout.activity_splash);

        // Reset on every launch before checkConnection registers the roaming listener.
        RoamingUtils.isShowWarningAlert = true;

        PreferencesUtil.getDefaultSharedPreferences(SplashActivity.this);

        mAppLinksUrl = Util.getAppLinksUrl(this, intent);
        DebugLog.d("## onCreate :" + mAppLinksUrl);

        // checkConnection only starts the asynchronous chain, while checkStartAppFromIcon runs
        // synchronously, so the launch source is recorded before any fetch result arrives.
        checkConnection();
        checkStartAppFromIcon();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.d("## onDestroy()");
        // Removes any pending post of mRunnable so that its self-reposting loop stops with the
        // activity.
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Without a network the dialog appears at once; otherwise the roaming check answers through
     * onRoamingSuccess or onRoamingFailure.
     */
    private void checkConnection() {
        if (Util.checkConnection(this)) {
            DebugLog.d("checkConnection() - start checking Roaming");
            RoamingUtils.roamingListenerRegister(this, this);
        } else {
            showErrorConnectionDialog();
        }
    }

    /**
     * Accepts a response only when the bean, its android section and both version strings are
     * present and non-empty; every other case shows the connection dialog. The white and black
     * lists are stored in their toString form or removed, so that cache mirrors the latest
     * response, while FLAG_APPLINKS keeps its previous value when the response omits it.
     */
    private void loadData(SplashResponseBean response) {
        if (null != response) {
            if (null != response.android) {
                if ((response.android.mAppVer != null) && (response.android.mPolicyVer != null) &&
                        !"".equals(response.android.mAppVer) && !"".equals(response.android.mPolicyVer)) {
                    mAppVersion = Integer.parseInt(response.android.mAppVer);
                    mPolicyVersion = Integer.parseInt(response.android.mPolicyVer);
                    mFlagAppLinks = response.android.mFlagAppLinks;
                    // AppLinksフラグの値をPreferenceにキャッシュ
                    if (mFlagAppLinks != null) {
                        PreferencesUtil.putBoolean(this,
                                "FLAG_APPLINKS", mFlagAppLinks);
                    }
                    // ID管理のホワイトリスト・ブラックリストをPreferenceにキャッシュ
                    if (response.android.mWhiteList != null) {
                        PreferencesUtil.putString(this, "ID_MANAGE_WHITE_LIST",
                                response.android.mWhiteList.toString());
                    } else {
                        PreferencesUtil.remove(this, "ID_MANAGE_WHITE_LIST");
                    }
                    if (response.android.mBlackList != null) {
                        PreferencesUtil.putString(this, "ID_MANAGE_BLACK_LIST",
                                response.android.mBlackList.toString());
                    } else {
                        PreferencesUtil.remove(this, "ID_MANAGE_BLACK_LIST");
                    }

                    checkSplashDelayAndGoNext();
                } else {
                    DebugLog.d("showErrorConnectionDialog");
                    showErrorConnectionDialog();
                }
            } else {
                DebugLog.d("showErrorConnectionDialog");
                showErrorConnectionDialog();
            }
        } else {
            DebugLog.d("showErrorConnectionDialog");
            showErrorConnectionDialog();
        }
    }

    /**
     * If the response came within 1000 ms of mStartTime, the flow waits a further full 1000 ms
     * rather than the remainder: a response at 300 ms moves on at about 1300 ms, while one at 1200
     * ms moves on at once. Both paths go through mRunnable, so a paused activity defers the step.
     */
    private void checkSplashDelayAndGoNext() {
        mEndTime = System.currentTimeMillis();
        // スプラッシュ画面の表示が1000ms以内かチェック
        if (mEndTime - mStartTime < MIN_TIME_DELAY_ACTIVITY) {
            // 遅延時間を開けてから次の処理へ
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DebugLog.d("Handler処理SplashActivity");
                    mHandler.post(mRunnable);
                }
            }, MIN_TIME_DELAY_ACTIVITY);
        } else {
            mHandler.post(mRunnable);
        }
    }

    /**
     * The alias switch happens before the version checks, so it takes effect even when the update
     * dialog stops the flow.
     */
    private void checkOnPaused() {
        if (mIsActivityPaused) {
            return;
        }

        if (mFlagAppLinks != null) {
            switchActivityAlias();
        }

        // Reached only after loadData parsed both versions, so mAppVersion here is the server
        // value rather than the default 0.
        checkAppVersion(mAppVersion);

        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Compares the installed build's version code with the server's: with 25 installed and 26 on
     * the server the update dialog appears; with 26 and 26 the policy check follows. The
     * isSplashEnd guard keeps the dialog from being shown over one already shown. The dialog has
     * only the update button, so the flow stops here.
     */
    private void checkAppVersion(int serverVersionCode) {

        int versionCode = BuildConfig.VERSION_CODE;
        DebugLog.d("VersionCode = " + versionCode);

        if (versionCode >= serverVersionCode) {
            checkPolicyVer(mPolicyVersion);
        } else {
            if(!isSplashEnd) {
                CommonDialog.show(this,
                        R.string.dialog_title_app_ver_up,
                        R.string.dialog_app_ver_up,
                        null,
                        R.string.btn_app_ver_up,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Util.updateNewVer(SplashActivity.this);
                            }
                        });
                isSplashEnd = true;

            }
        }
    }

    /**
     * Push registration happens only once the terms are accepted; any permission flag other than
     * the disagreed value counts as allowing push.
     */
    private void registerAplBasePush() {
        FCMActionHandler fcmActionHandler =
                new FCMActionHandler(this, null, true);

        boolean allowPush = (APLBase.getPermissionFlag(this) != APLBaseDefine.PERMISSION_FLAG_DISAGREED);
        fcmActionHandler.handleActionToFCM(allowPush);
    }

    /**
     * The stored version defaults to -1, so a device with no stored value goes to the terms screen
     * for any server version of 0 or more; an equal or newer stored version goes straight on to
     * the tutorial check.
     */
    public void checkPolicyVer(int serverPolicyVersion) {

        // 利用規約バージョンチェック
        int spPolicyVer = PreferencesUtil.getInt(this, "INIT_JSON_POLICY_VERSION", -1);

        DebugLog.d("checking policy version");
        if (spPolicyVer >= serverPolicyVersion) {
            checkFlagDisplayTutorial();
        } else {
            toActivityTermOfUse();
        }
    }

    /**
     * Started for a result so that onActivityResult can continue with the tutorial check or exit
     * the app.
     */
    public void toActivityTermOfUse() {
        Intent intent = new Intent(SplashActivity.this, TermsOfUseActivity.class);
        intent.putExtra(KEY_INTENT_APP_VERSION, mAppVersion);
        intent.putExtra(KEY_INTENT_POLICY_VERSION, mPolicyVersion);
        startActivityForResult(intent, TERMSOFUSE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Returns null when Gson rejects the text; a null or empty input also yields null from Gson,
     * which loadData treats as a connection failure.
     */
    private SplashResponseBean parseData(String response) {
        Gson gson = new Gson();
        SplashResponseBean rb = new SplashResponseBean();
        try {
            rb = gson.fromJson(response, SplashResponseBean.class);
        } catch (JsonParseException e) {
            rb = null;
        }
        return rb;
    }

    /**
     * Each call creates its own single-thread executor to run one GetJsonAppVersion; shutdown lets
     * the submitted task finish and then releases the thread.
     */
    private void getJsonAppVersion() {
        mStartTime = System.currentTimeMillis();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Callable<Bundle> callable = new GetJsonAppVersionCaller();
        GetJsonAppVersion getJsonAppVersion = new GetJsonAppVersion(callable);
        executor.execute(getJsonAppVersion);
        executor.shutdown();

    }

    /**
     * Line breaks are dropped while joining, so a body of three lines '{', '"a":1', '}' becomes
     * '{"a":1}', which is still valid JSON for parseData. The stream is decoded as UTF-8 and
     * closed here, and a failure to close is only logged.
     */
    private String convertToString(InputStream is) throws IOException {
        StringBuffer out = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line = "";
        while ((line = reader.readLine()) != null) {
            out.append(line);
        }
        try {
            is.close();
        } catch (Exception e) {
            DebugLog.e(e.getMessage(), e);
        }
        return out.toString();
    }

    @Override
    protected void onResume() {
        mIsActivityPaused = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        mIsActivityPaused = true;
        DebugLog.i("-----> paused");
        super.onPause();
    }

    /**
     * Reached either from the policy check or from onActivityResult after the terms are accepted.
     * The tutorial flag defaults to true, so a device without the stored flag goes to
     * TutorialActivity; otherwise transConfirmDialog may start JobActivity itself, and only when
     * it does not does checkLogin choose the screen.
     */
    private void checkFlagDisplayTutorial() {
        // 利用規約同意時
        registerAplBasePush();
        boolean flgDisplay = PreferencesUtil.getBoolean(getApplicationContext(), "FLAG_DISPLAY_TUTORIAL", true); // チュートリアル表示のフラグ
        DebugLog.d(flgDisplay ? " flag display tutorial true" : " flag display tutorial false");
        if (flgDisplay) { // チュートリアル表示フラグがONの場合
            // チュートリアル画面へ
            redirectActivity(TutorialActivity.class);
        } else { // チュートリアル表示フラグがOFFの場合

            // URLスキームの判定
            if (!transConfirmDialog(getIntent())) {
                // Viewtopへ
                checkLogin();
            }
        }
    }

    /**
     * Login state is read from the cookies for the connected domain; both branches finish this
     * activity so that back does not return to the splash.
     */
    private void checkLogin() {
        if (!AuthParams.getInstance().parseCookieParams(mJobApp.getConnectedDomain()).isLogin()) {
            // ログインしていなければログイン画面へ遷移
            redirectActivity(LoginActivity.class);
        } else {
            // Viewtopへ
            Intent intent = new Intent(this, JobActivity.class);
            intent.putExtra("FLAG_HAS_COOKIE_LOGIN", true);
            if (!TextUtils.isEmpty(mAppLinksUrl)) {
                intent.putExtra("URL_APPLINKS", mAppLinksUrl);
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * 起動元に応じて画面遷移を切り替える.
     *
     * @param intent Intent
     * @return boolean JobActivityへ遷移した場合true
     */
    private boolean transConfirmDialog(Intent intent) {
        // Unlike checkStartAppFromIcon, a URL_BUNDLE that does not start with the app scheme opens
        // JobActivity here with that URL in a new task and leaves the launch-source flag as
        // onCreate set it; the other cases set the flag again the same way as there.
        DebugLog.d("intent: " + intent);
        if (intent != null) {
            String url = intent.getStringExtra("URL_BUNDLE");
            DebugLog.d("## transConfirmDialog() URL_BUNDLE=" + url);
            if (url != null) {
                if (url.startsWith(getString(R.string.url_scheme))) {
                    // スキーム起動の場合
                    DebugLog.d("## transConfirmDialog() URL_BUNDLEあり: URLスキーム起動(djobsw://)");
                    JobApplication.sIsStartApplicationFromIcon = false;
                } else {
                    // URL起動の場合
                    DebugLog.d("## transConfirmDialog() URL_BUNDLEあり: URL起動");
                    Intent jobIntent = new Intent(SplashActivity.this
                            , JobActivity.class);
                    jobIntent.putExtra("URL_BUNDLE", url);
                    jobIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(jobIntent);
                    finish();
                    return true;
                }
            } else {
                // スキーム起動かアイコン起動か判断
                if (Util.isUrlSchemeLaunch(this, intent)) {
                    // スキーム起動の場合
                    DebugLog.d("## transConfirmDialog() URL_BUNDLEなし: URLスキーム起動(djobsw://)");
                    JobApplication.sIsStartApplicationFromIcon = false;
                } else {
                    // アイコン起動の場合
                    DebugLog.d("## transConfirmDialog() URL_BUNDLEなし: URLスキーム起動指定なし");
                    JobApplication.sIsStartApplicationFromIcon = true;
                }
            }
        } else {
            // アイコンタップからの起動の場合
            DebugLog.d(" start app from icon : intent == null");
            JobApplication.sIsStartApplicationFromIcon = true;
        }
        return false;
    }

    /**
     * Classifies the launch in onCreate: a URL_BUNDLE starting with the app scheme, or no
     * URL_BUNDLE with a scheme launch per Util.isUrlSchemeLaunch, counts as not from the icon; a
     * null intent, any other URL_BUNDLE, or no URL_BUNDLE and no scheme launch counts as from the
     * icon.
     */
    private void checkStartAppFromIcon() {
        Intent intent = getIntent();
        DebugLog.d("intent: " + intent);
        if (intent != null) {
            String url = intent.getStringExtra("URL_BUNDLE");
            DebugLog.d("url : " + url);

            if (url == null) {
                // スキーム起動かアイコン起動か判断
                if (Util.isUrlSchemeLaunch(this, intent)) {
                    // スキーム起動の場合
                    DebugLog.d(" start app from scheme : url == null");
                    JobApplication.sIsStartApplicationFromIcon = false;
                } else {
                    // アイコンで起動の場合
                    DebugLog.d(" start app from icon : url == null");
                    JobApplication.sIsStartApplicationFromIcon = true;
                }
            } else {
                if (url.startsWith(getString(R.string.url_scheme))) {
                    // スキーム起動の場合
                    DebugLog.d(" start app from scheme : url == djobsw");
                    JobApplication.sIsStartApplicationFromIcon = false;
                } else {
                    // アイコンで起動の場合
                    DebugLog.d(" start app from icon : url != djobsw");
                    JobApplication.sIsStartApplicationFromIcon = true;
                }
            }
        } else {
            // アイコン起動の場合
            DebugLog.d(" start app from icon : intent == null");
            JobApplication.sIsStartApplicationFromIcon = true;
        }
    }


    /**
     * Finishing right after the start removes the splash from the back stack.
     */
    private void redirectActivity(Class<?> cls) {
        Intent nextIntent = new Intent(this, cls);
        if (!TextUtils.isEmpty(mAppLinksUrl)) {
            nextIntent.putExtra("URL_APPLINKS", mAppLinksUrl);
        }
        startActivity(nextIntent);
        finish();
    }

    /**
     * Setting isSplashEnd lets drawing proceed so the dialog is visible. OK exits the whole
     * process through onRoamingFailure; Retry fetches the init JSON again without repeating the
     * network or roaming check, and clears isSplashEnd.
     */
    private void showErrorConnectionDialog() {
        DebugLog.d("show error connection failure");
        CommonDialog.show(this,
                R.string.dialog_title_not_connection,
                R.string.dialog_server_connection,
                null,
                R.string.btn_dialog_ok,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DebugLog.d("okClick");
                        onRoamingFailure();
                    }
                },
                R.string.btn_retry,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DebugLog.d("retryClick");
                        getJsonAppVersion();
                        isSplashEnd = false;
                    }
                });
        isSplashEnd = true;
    }

    /**
     * Offers only an OK button, which finishes the activity; no retry is offered after an SSL
     * failure.
     */
    private void showSslErrorDialog() {
        DebugLog.d("show error ssl error");
        CommonDialog.show(this,
                R.string.dialog_title_not_connection,
                R.string.dialog_ocsp_error,
                null,
                R.string.btn_dialog_ok,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        isSplashEnd = true;
    }

    /**
     * Finishes and then kills the app process, so this path ends the whole app rather than only
     * this screen; the connection dialog and a declined terms screen reuse it for that.
     */
    @Override
    public void onRoamingFailure() {
        // ローミングしていてやめたい場合は終了
        finish();
        // アプリケーション終了
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Entry point of the fetch once the roaming check passes.
     */
    @Override
    public void onRoamingSuccess() {
        // ローミングしていて継続をした場合
        getJsonAppVersion();
    }

    /**
     * Any result other than RESULT_OK from the terms screen, including back, which yields
     * RESULT_CANCELED, exits the app.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TERMSOFUSE_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    checkFlagDisplayTutorial();
                } else {
                    onRoamingFailure();
                }
                break;
            default:
                //DO NOTHING
                break;
        }
    }

    /**
     * AppLinks機能のフラグに合わせてActivityAliasを切り替えます。
     * これにより、URIスキームからの起動かAppLinksからの起動かを識別できます。
     */
    private void switchActivityAlias() {
        // Reads FLAG_APPLINKS with a default of true rather than mFlagAppLinks; checkOnPaused
        // calls this only after loadData stored a non-null flag, so the two agree. Exactly one
        // alias ends enabled and the other disabled, and DONT_KILL_APP keeps the running process
        // alive through the change.
        Context context = getApplicationContext();
        ComponentName deepLinkComponent =
                new ComponentName(context,
                        context.getString(R.string.alias_name_deep_link));
        ComponentName schemeComponent =
                new ComponentName(context,
                        context.getString(R.string.alias_name_scheme));
        PackageManager packageManager =
                context.getPackageManager();

        if (PreferencesUtil.getBoolean(this,
                "FLAG_APPLINKS", true)) {
            // AppLinks機能ON (URIスキーム機能OFF)
            DebugLog.d("Switch to deepLink alias");
            packageManager.setComponentEnabledSetting(
                    deepLinkComponent,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(
                    schemeComponent,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } else {
            // AppLinks機能OFF (URIスキーム機能ON)
            DebugLog.d("Switch to scheme alias");
            packageManager.setComponentEnabledSetting(
                    schemeComponent,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            packageManager.setComponentEnabledSetting(
                    deepLinkComponent,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }


    /**
     * Passes false so that SSL failures are reported through SSL_ERROR.
     */
    private class GetJsonAppVersionCaller implements Callable<Bundle> {

        @Override
        public Bundle call() throws Exception {
            return connectDomain(false);
        }

    }

    /**
     * Wraps the callable so that completion is handled in done(), which FutureTask calls on the
     * worker thread once the task ends.
     */
    private class GetJsonAppVersion extends FutureTask<Bundle> {

        /**
         * Stays null when call threw or the wait was interrupted.
         */
        private Bundle result = null;

        public GetJsonAppVersion(Callable<Bundle> callable) {
            super(callable);
        }

        @Override
        protected void done() {
            try {
                // done() runs on the worker thread. If call threw, result stays null and
                // onPostExecute shows the connection dialog. The UI work below is posted to the
                // main looper because dialogs and activity starts need that thread.
                result = get();
            } catch (ExecutionException e) {
                DebugLog.e(e.getMessage(), e);
            } catch (InterruptedException e) {
                DebugLog.e(e.getMessage(), e);
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DebugLog.d("mainThread=" + Thread.currentThread().equals(getMainLooper().getThread()));
                    onPostExecute(result);
                }
            });
        }

        private void onPostExecute(Bundle bundle) {

            // Errors take priority over data. RESPONSE_DATA is put by connectDomain once a
            // connection was opened, so a failed read still reaches loadData with a null bean and
            // shows the connection dialog.
            if (bundle == null || bundle.containsKey(NO_INTERNET_CONNECTION)) {
                showErrorConnectionDialog();
            } else if (bundle.containsKey(SSL_ERROR)) {
                showSslErrorDialog();
            } else if (bundle.containsKey(RESPONSE_DATA)) {
                SplashResponseBean spResBean = null;
                // API 33 adds the typed getSerializable; below that level the cast form is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    spResBean = bundle.getSerializable(RESPONSE_DATA, SplashResponseBean.class);
                } else {
                    spResBean = (SplashResponseBean) bundle.getSerializable(RESPONSE_DATA);
                }
                loadData(spResBean);
            }
        }
    }

    /**
     * Returns a Bundle holding only NO_INTERNET_CONNECTION when the URL or connection cannot be
     * set up. Otherwise RESPONSE_DATA is always added, together with SSL_ERROR after an SSL
     * failure when SSL failures are not ignored. Other read failures are only logged and leave the
     * response null.
     */
    private Bundle connectDomain(boolean connectWithSSLIgnore) {
        Bundle param = new Bundle();

        HttpURLConnection urlConnection = null;
        OcspURLConnection ocspConnection = null;
        InputStream in = null;
        String response = null;
        URL url = null;
        try {
            url = new URL(mJobApp.getConnectedDomain() + "/static/version/v1/app/init.json");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(BuildConfig.READ_TIMEOUT);
            urlConnection.setConnectTimeout(BuildConfig.CONNECT_TIMEOUT);

            ocspConnection = new OcspURLConnection(urlConnection);
            OcspUtil.init(this);
        } catch (IOException | OcspParameterException e) {
            param.putString(NO_INTERNET_CONNECTION, NO_INTERNET_CONNECTION);
            DebugLog.e(e.getMessage(), e);
            return param;
        }

        // ベーシック認証は使用しない
        DebugLog.d("Basic Auth disable");
        DebugLog.d("url:" + url);

        try {
            // The handshake runs through the OCSP wrapper while the body is read from the wrapped
            // connection; the finally block disconnects on every path.
            ocspConnection.connect();
            DebugLog.d("HTTPURLCONNECTION CONNECTED");
            in = urlConnection.getInputStream();
            response = convertToString(in);
        } catch (SSLException e) {
            if (!connectWithSSLIgnore) {
                param.putString(SSL_ERROR, SSL_ERROR);
                DebugLog.e(e.getMessage(), e);
            }
        } catch (IOException e) {
            DebugLog.e(e.getMessage(), e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        DebugLog.d("Response:" + response);
        DebugLog.d("response body:" + response);
        param.putSerializable(RESPONSE_DATA, parseData(response));
        return param;
    }



}
