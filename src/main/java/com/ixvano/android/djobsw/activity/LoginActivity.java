/*
 * Entry screen that decides how the user reaches JobActivity. On the login button it first checks
 * the cookie login state for the connected domain. If the user is not logged in, it either opens
 * JobActivity directly or starts an asynchronous ID-manager authentication through
 * ServiceInterface. Results arrive as Messages on the main-thread handler, which passes them to
 * two result handlers; a not-registered result triggers one service registration and then a retry.
 * Successful navigation waits until the screen is in the foreground, using mIsForeground and
 * mIsManageIdSuccess. An error shows a dialog whose button opens the ID manager app and kills this
 * process.
 */
package com.ixvano.android.djobsw.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.databinding.DataBindingUtil;

import com.ixvano.android.djobsw.DebugLog;
import com.ixvano.android.djobsw.JobApplication;
import com.ixvano.android.djobsw.R;
import com.ixvano.android.djobsw.auth.AuthParams;
import com.ixvano.android.djobsw.databinding.ActivityLoginBinding;
import com.ixvano.android.djobsw.dialog.CommonDialog;
import com.ixvano.android.djobsw.service.ServiceInterface;
import com.ixvano.android.djobsw.util.Util;

public class LoginActivity extends AppCompatActivity {
    private int mAuthenticateType;
    private AlertDialog mDialog;
    /**
     * Set once registration succeeds, which limits the register-then-retry cycle to one attempt: a
     * second not-registered result shows the error dialog instead of registering again.
     */
    private boolean mIsServiceKeyRegisterd = false;
    /**
     * Cleared in onPause and set in onResume, so a success result that arrives while the activity
     * is paused is not acted on at once.
     */
    private boolean mIsForeground = true;
    /**
     * Set when authentication returns a non-empty token; onResume reads it to finish the
     * navigation once the activity is visible again.
     */
    private boolean mIsManageIdSuccess;
    private String mOneTimeToken;
    private JobApplication mJobApp;

    /**
     * Bound to the main looper so ServiceInterface callbacks run on the UI thread, where dialogs
     * and startActivity can be used. Only what values 207 and 208 are dispatched; any other
     * message is logged and ignored.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            DebugLog.e("what=" + msg.what);
            switch (msg.what) {
                case 207:
                    handleIdMngAuthenticateFunc(msg);
                    break;
                case 208:
                    handleRegistServiceApplicationFunc(msg);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.d("onCreate");

        mJobApp = ((JobApplication) getApplication());
        ActivityLoginBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_login);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        binding.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initData();
            }
        });

        binding.loginSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoJobSWScreen(true);
            }
        });
        DebugLog.d("end onCreate");

        // The channel is created only when no channel with that id exists yet, and the permission
        // request follows it; both steps run only on API 26 and later.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (notificationManager != null)) {
            if (notificationManager.getNotificationChannel(getString(R.string.text_notify_channel_id)) == null) {
                NotificationChannel channel = new NotificationChannel(
                        getString(R.string.text_notify_channel_id), getString(R.string.text_notify_channel_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            //通知許可ダイアログ出力
            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }

        // Back finishes the activity and also dismisses any progress dialog still showing for this
        // activity.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                DebugLog.d("start onBackPressed");
                finish();
                dismissProgressDialog();
                DebugLog.d("end onBackPressed");
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    /**
     * Initialize
     */
    private void initData() {
        // A cookie login for the connected domain skips authentication entirely and opens
        // JobActivity with the login flag true.
        if (AuthParams.getInstance().parseCookieParams(mJobApp.getConnectedDomain()).isLogin()) {
            DebugLog.d("Status already Login = true ");
            gotoJobSWScreen(true);
        } else {
            DebugLog.d("Status not Login, isLogin = false");
            // Cookies and the shared one-time token are cleared before authenticating, so a token
            // left from an earlier attempt cannot be read as a new result in
            // handleIdMngAuthenticateFunc.
            Util.clearCookies(this);
            JobApplication.sOnetimeToken = "";
            // Without the ID manager app, type 1 opens JobActivity with no login. With it, type 2
            // shows a non-cancelable progress dialog and starts authentication, whose result comes
            // back to mHandler.
            if (!Util.checkIdManager(getApplicationContext())) {
                //IDManagerがインストールされていない場合
                mAuthenticateType = 1;
            } else {
                mAuthenticateType = 2;
            }
            switch (mAuthenticateType) {
                case 1:
                    gotoJobSWScreen(false);
                    break;
                case 2:
                    showProgressDialog();
                    ServiceInterface.startIdMngAuthenticate(
                            getApplicationContext(), mHandler, 0);
                    break;
            }
        }
    }

    /**
     * onSaveInstanceStateExecution
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog.d("onSaveInstanceStateExecution");
    }

    /**
     * handle callback IdMngAuthenticate
     *
     * @param msg message data
     * @return flag handle success (true) or false
     */
    private boolean handleIdMngAuthenticateFunc(Message msg) {
        // The outcome is carried in msg.arg1. On 0 the token that the service left in
        // JobApplication.sOnetimeToken is read, and an empty token is treated as an error.
        // mHandler ignores the returned flag.
        boolean result = false;
        DebugLog.d("arg1 is " + msg.arg1);

        switch (msg.arg1) {
            case 0:
                DebugLog.d("RET_OK ");
                mOneTimeToken = JobApplication.sOnetimeToken;
                if (mOneTimeToken == null || mOneTimeToken.isEmpty()) {
                    showDialogLoginError(this, R.string.dialog_title_error, R.string.dialog_login_err);
                } else {
                    mAuthenticateType = 2;
                    mIsManageIdSuccess = true;
                    // If the activity is paused, navigation waits for onResume, which checks
                    // mIsManageIdSuccess; a result arriving while another app covers the screen
                    // opens JobActivity only when the user returns.
                    if (mIsForeground) {
                        gotoJobSWScreen(false);
                    }
                }
                result = true;
                break;

            case -2:
                DebugLog.d("RET_GENERAL_ERROR or RET_NG ");
                showDialogLoginError(this, R.string.dialog_title_error, R.string.dialog_login_err);
                result = true;
                break;

            case -14:
                DebugLog.d("RET_GENERAL_ERROR ");
                showDialogLoginError(this, R.string.dialog_title_error, R.string.dialog_login_err);
                break;

            // Result 13 falls back to opening JobActivity without login, the same as the path
            // taken when the ID manager is not installed.
            case 13:
                DebugLog.d("LOGIN_LINE ");
                mAuthenticateType = 1;
                gotoJobSWScreen(false);
                break;

            // -2010 registers the service once; handleRegistServiceApplicationFunc then retries
            // authentication, and the progress dialog stays up throughout.
            case -2010:
                DebugLog.d("RET_ID_AUTH_NOT_REGISTERD_SERVICE ");
                if (!mIsServiceKeyRegisterd) {
                    ServiceInterface.startRegistServiceApplication(getApplicationContext(), mHandler, 0);
                } else {
                    DebugLog.d("show dialog error login ");
                    showDialogLoginError(this, R.string.dialog_title_error, R.string.dialog_login_err);
                }
                result = true;
                break;

            default:
                break;
        }
        return result;
    }

    /**
     * handle callback RegistServiceApplication
     *
     * @param msg message data
     * @return flag handle success (true) or false
     */
    private boolean handleRegistServiceApplicationFunc(Message msg) {
        // On 0 the service is marked registered and authentication restarts, so the next result
        // goes back through handleIdMngAuthenticateFunc with the registration retry now disabled.
        boolean result = false;
        DebugLog.d("arg1 is " + msg.arg1);
        switch (msg.arg1) {
            case 0:
                DebugLog.d("RET_OK ");
                mIsServiceKeyRegisterd = true;
                ServiceInterface.startIdMngAuthenticate(getApplicationContext(), mHandler, 0);
                result = true;
                break;

            case -2:
                DebugLog.d("RET_GENERAL_ERROR or RET_NG ");
                showDialogLoginError(this, R.string.dialog_title_error, R.string.dialog_login_err);
                result = true;
                break;

            case -14:
                DebugLog.d("RET_GENERAL_ERROR ");
                showDialogLoginError(this, R.string.dialog_title_error, R.string.dialog_login_err);
                break;

            default:
                break;
        }
        return result;
    }

    /**
     * show dialog display error
     *
     * @param context       application context
     * @param titleResource title id
     * @param messageID     content id
     */
    private void showDialogLoginError(Context context, int titleResource, int messageID) {
        // The progress dialog is dismissed before the error dialog appears, and pressing OK runs
        // loginError.
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginError();
            }
        };
        dismissProgressDialog();
        CommonDialog.show(context, titleResource, messageID, null, R.string.btn_dialog_ok,
                cancelListener);
    }

    /**
     * Kill my process when error.
     */
    private void loginError() {
        // Opens the ID manager app, then finishes and kills this process, so no screen of this app
        // remains after a login error.
        DebugLog.e("loginError ");
        startIdManagerApp();
        finish();
        Process.killProcess(Process.myPid());
    }

    /**
     * goto JobSW Screen
     *
     * @param isLogin flag check action is login or not
     */
    private void gotoJobSWScreen(boolean isLogin) {
        // Passes whether a cookie login already exists and forwards any URL_APPLINKS extra from
        // the launching intent. It then finishes, so pressing back from JobActivity does not
        // return here.
        dismissProgressDialog();
        DebugLog.d("gotoJobSWScreen ");
        Intent intent = new Intent(this, JobActivity.class);
        intent.putExtra("FLAG_HAS_COOKIE_LOGIN", isLogin);
        intent.putExtra("URL_APPLINKS", getIntent().getStringExtra("URL_APPLINKS"));
        startActivity(intent);
        finish();
    }

    private AlertDialog.Builder dialogBuilder;

    /**
     * Show Dialog Progress.
     */
    private void showProgressDialog() {
        // The dialog is not cancelable, so the user cannot close it by touch during
        // authentication; it closes through dismissProgressDialog.
        dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_progress_o, null);
        dialogBuilder.setView(layout);
        dialogBuilder.setCancelable(false);
        mDialog = dialogBuilder.create();
        mDialog.show();
    }

    /**
     * dismiss Dialog Progress.
     */
    private void dismissProgressDialog() {
        // The field is nulled after dismissing, so a repeated call does nothing.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Start DocomoIdTopActivity.
     */
    private void startIdManagerApp() {
        DebugLog.d("start DocomoIdTopActivity");

        // Launches the ID manager app by explicit package and class name; startActivity throws
        // ActivityNotFoundException if no such activity is installed.
        Intent intent = new Intent();
        intent.setClassName(
                "com.ixvano.android.idmanager", "com.ixvano.android.idmanager.activity.DocomoIdTopActivity");
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsForeground = true;
        // Completes a navigation that was deferred because authentication succeeded while the
        // activity was paused.
        if (mIsManageIdSuccess) {
            gotoJobSWScreen(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsForeground = false;
    }
}
