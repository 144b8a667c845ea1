/*
 * Fetches an FCM token on a background thread, then on the main thread builds an APLBase instance
 * with it and either queries or registers the push-permission flag. The constructor starts a fetch
 * at once and, when isNeedInquiry is true, follows it with inquiryPermissionFlag.
 * handleActionToFCM starts a new fetch and calls registerPermissionFlag with the WebView cookie
 * for the connected domain. Results arrive in mAplBaseListener, which maps each error code to one
 * HandleDialogCallback method. Both paths overwrite the shared mAplBase, so the fetch that
 * finishes last leaves its instance there.
 */
package com.ixvano.android.djobsw.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixvano.android.djobsw.BuildConfig;
import com.ixvano.android.djobsw.DebugLog;
import com.ixvano.android.djobsw.JobApplication;
import com.ixvano.android.djobsw.activity.NotificationSettingActivity;
import com.ixvano.android.djobsw.util.Util;
import com.ixvano.android.library.aplbasepush.APLBase;
import com.ixvano.android.library.aplbasepush.APLBaseDefine;
import com.ixvano.android.library.aplbasepush.APLBaseListener;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class FCMActionHandler {
    private Context mContext;
    /**
     * Receives every outcome. When it is null, results are only logged.
     */
    private HandleDialogCallback mCallback;
    /**
     * Read only when the constructor's fetch completes. When false, that fetch creates an APLBase
     * and reports nothing.
     */
    private boolean mIsNeedInquiry;
    /**
     * Reassigned on the main thread each time a fetch finishes. It is null when createInstance
     * returned null.
     */
    private APLBase mAplBase;
    private JobApplication mJobApp;
    /**
     * Receives the result of both the inquiry and the register request. Both switches group the
     * same codes into success, general error and connection error.
     */
    private APLBaseListener mAplBaseListener = new APLBaseListener() {
        @Override
        public void onOpenNotification(String errCode, String message) {
            // Notification-open results are only logged; no callback is made.
            DebugLog.d(":APLBaseListener:onOpenNotification");
        }

        @Override
        public void onInquiryPermissionFlag(String errCode, String message, boolean permissionFlag) {
            DebugLog.d(":APLBaseListener:onInquiryPermissionFlag");
            DebugLog.d(":APLBaseListener:errCode" + errCode);
            DebugLog.d(":APLBaseListener:message" + message);
            DebugLog.d(":APLBaseListener:permissionFlag" + permissionFlag);
            // The String switch compares by equals. The six success codes pass the delivered
            // permissionFlag on, while the six general errors close the inquiry as failed without
            // a flag.
            switch (errCode) {
                case APLBaseDefine.SUCCESS_NEW:
                case APLBaseDefine.SUCCESS_UPDATE:
                case APLBaseDefine.SUCCESS_CHANGE:
                case APLBaseDefine.SUCCESS_REGISTERED:
                case APLBaseDefine.SUCCESS_NO_DATA:
                case APLBaseDefine.SUCCESS_NO_PERMISSION:
                    // 処理終了
                    DebugLog.d(":mAplBaseListener:onInquiryPermissionFlag: SUCCESS");
                    DebugLog.d(":mAplBaseListener:onInquiryPermissionFlag: permissionFlag:" + permissionFlag);
                    if (mCallback != null) {
                        mCallback.dismissInquiryPermissionDialog(permissionFlag);
                    }
                    break;
                case APLBaseDefine.LIB_SSL_ERROR:
                case APLBaseDefine.LIB_RESPONSE_ERROR:
                case APLBaseDefine.LIB_INTERNAL_ERROR:
                case APLBaseDefine.LIB_PARAM_LACK_ERROR:
                case APLBaseDefine.SRV_PARAM_ERROR:
                case APLBaseDefine.SRV_PATTERN_ERROR:
                    // 処理終了
                    DebugLog.d(":mAplBaseListener:onInquiryPermissionFlag: ERROR");
                    DebugLog.d(":mAplBaseListener:onInquiryPermissionFlag: permissionFlag:" + permissionFlag);
                    if (mCallback != null) {
                        mCallback.dismissInquiryPermissionDialogByError();
                    }
                    break;
                case APLBaseDefine.LIB_CONNECTION_ERROR:
                case APLBaseDefine.LIB_CONNECTION_TIMEOUT:
                    // 処理終了
                    DebugLog.d(":mAplBaseListener:onInquiryPermissionFlag: CONNECTION ERROR");
                    DebugLog.d(":mAplBaseListener:onInquiryPermissionFlag: permissionFlag:" + permissionFlag);
                    if (mCallback != null) {
                        // true marks the failure as coming from the inquiry; the register path
                        // below passes false.
                        mCallback.dismissProgressDialogByConnectionError(true, permissionFlag);
                    }
                    break;
                // An unlisted code triggers a callback only when it equals this enum constant's
                // name. Any other unrecognized inquiry code gets no callback at all.
                default:
                    UnknownInquiryErrorCode code = UnknownInquiryErrorCode.SVR_ERRXFWERROR0;
                    if (errCode.equals(code.name())) {
                        DebugLog.d(":mAplBaseListener:onInquiryPermissionFlag: UnknownInquiryErrorCode.SVR_ERRXFWERROR0");
                        if (mCallback != null) {
                            mCallback.dismissInquiryPermissionDialogByError();
                        }
                    }
                    break;
            }
        }

        @Override
        public void onRegisterPermissionFlag(String errCode, String message, boolean permissionFlag) {
            switch (errCode) {
                case APLBaseDefine.SUCCESS_NEW:
                case APLBaseDefine.SUCCESS_UPDATE:
                case APLBaseDefine.SUCCESS_CHANGE:
                case APLBaseDefine.SUCCESS_REGISTERED:
                case APLBaseDefine.SUCCESS_NO_DATA:
                case APLBaseDefine.SUCCESS_NO_PERMISSION:
                    // 処理終了
                    DebugLog.d("onRegisterPermissionFlag errCode:" + errCode + " message:" + message + " permissionFlag:" + permissionFlag);
                    if (mCallback != null) {
                        // Success passes on the permissionFlag delivered with the result, not the
                        // isRegister value that was requested.
                        mCallback.dismissPushNotificationDialog(NotificationSettingActivity.RegisterMode.SUCCESS, permissionFlag);
                    }
                    break;
                case APLBaseDefine.LIB_SSL_ERROR:
                case APLBaseDefine.LIB_RESPONSE_ERROR:
                case APLBaseDefine.LIB_INTERNAL_ERROR:
                case APLBaseDefine.LIB_PARAM_LACK_ERROR:
                case APLBaseDefine.SRV_PARAM_ERROR:
                case APLBaseDefine.SRV_PATTERN_ERROR:
                    // 処理終了
                    DebugLog.d(":mAplBaseListener:onRegisterPermissionFlag: ERROR");
                    DebugLog.d(":mAplBaseListener:onRegisterPermissionFlag: permissionFlag:" + permissionFlag);
                    if (mCallback != null) {
                        mCallback.dismissPushNotificationDialog(NotificationSettingActivity.RegisterMode.UNSUCCESS, permissionFlag);
                    }
                    break;
                case APLBaseDefine.LIB_CONNECTION_ERROR:
                case APLBaseDefine.LIB_CONNECTION_TIMEOUT:
                    // 処理終了
                    DebugLog.d(":mAplBaseListener:onRegisterPermissionFlag: CONNECTION ERROR");
                    DebugLog.d(":mAplBaseListener:onRegisterPermissionFlag: permissionFlag:" + permissionFlag);
                    if (mCallback != null) {
                        mCallback.dismissProgressDialogByConnectionError(false, permissionFlag);
                    }
                    break;
                // Unlike the inquiry switch, any unlisted code here is reported as UNSUCCESS, so
                // every register result reaches the callback when one is set.
                default:
                    // 処理終了
                    DebugLog.d(":mAplBaseListener:onRegisterPermissionFlag: UNKNOWN");
                    DebugLog.d(":mAplBaseListener:onRegisterPermissionFlag: permissionFlag:" + permissionFlag);
                    if (mCallback != null) {
                        mCallback.dismissPushNotificationDialog(NotificationSettingActivity.RegisterMode.UNSUCCESS, permissionFlag);
                    }
                    break;
            }
        }
    };

    /**
     * The name of its one constant is the code string that the inquiry default branch matches.
     */
    private enum UnknownInquiryErrorCode {
        SVR_ERRXFWERROR0
    }

    /**
     * Wraps the constructor's token fetch. done() runs on the executor thread once the call ends,
     * whether normally, with an exception or by cancellation.
     */
    private class LoadPermission extends FutureTask<String> {

        private String result = null;

        public LoadPermission(Callable<String> callable) {
            super(callable);
        }

        @Override
        protected void done() {
            try {
                // get() does not block here because the task has already finished. An exception
                // escaping call() is logged, and result stays null, so onPostExecute still runs
                // with a null token.
                result = this.get();
            } catch (ExecutionException e) {
                DebugLog.e(e.getMessage(), e);
            } catch (InterruptedException e) {
                DebugLog.e(e.getMessage(), e);
            }
            // 結果をメインスレッドで処理する
            Handler handler = new Handler(Looper.getMainLooper());
            // Posting to the main Looper moves APLBase creation and the start of the request off
            // the executor thread, so mAplBase is written only from the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DebugLog.d("mainThread=" + Thread.currentThread().equals(Looper.getMainLooper().getThread()));
                    onPostExecute(result);
                }
            });
        }

        private void onPostExecute(String token) {

            // The instance is created whether or not an inquiry follows, and also when token is
            // null.
            mAplBase = APLBase.createInstance(mContext, BuildConfig.APLBASE_SERVICE_ID, token, Util.headerAuthBased64Encode(mContext), mAplBaseListener);
            DebugLog.d("mAPLBase:" + mAplBase);
            // With inquiry off, this fetch reports nothing to mCallback.
            if (mIsNeedInquiry) {
                if (mAplBase != null) {
                    mAplBase.inquiryPermissionFlag();
                } else {
                    if (mCallback != null) {
                        mCallback.dismissInquiryPermissionDialogByError();
                    }
                }
            }
        }
    }

    /**
     * Requests a token for the configured sender ID with the "FCM" scope. An IOException is logged
     * and turned into a null token instead of failing the task.
     */
    private class LoadPermissionCaller implements Callable<String> {
        @Override
        public String call() {
            DebugLog.d("call　LoadPermission");
            try {
                return FirebaseInstanceId.getInstance().getToken(BuildConfig.FCM_SENDER_ID, "FCM");
            } catch (IOException e) {
                DebugLog.e(e.getMessage(), e);
            }
            return null;
        }
    }

    /**
     * Same fetch-then-post pattern as LoadPermission, carrying the isRegister choice from
     * handleActionToFCM through to onPostExecute.
     */
    private class AppStartSetPermission extends FutureTask<String> {

        private String result = null;
        private boolean isRegister = false;

        public AppStartSetPermission(Callable<String> callable, boolean isRegister) {
            super(callable);
            this.isRegister = isRegister;
        }

        @Override
        protected void done() {
            try {
                result = this.get();
            } catch (ExecutionException e) {
                DebugLog.e(e.getMessage(), e);
            } catch (InterruptedException e) {
                DebugLog.e(e.getMessage(), e);
            }
            // 結果をメインスレッドで処理する
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DebugLog.d("mainThread=" + Thread.currentThread().equals(Looper.getMainLooper().getThread()));
                    onPostExecute(result);
                }
            });
        }

        private void onPostExecute(String token) {
            mAplBase = APLBase.createInstance(mContext, BuildConfig.APLBASE_SERVICE_ID, token, Util.headerAuthBased64Encode(mContext), mAplBaseListener);
            // The cookie is read from the WebView CookieManager for the domain that JobApplication
            // reports as connected. It is null when no cookie is stored for that domain.
            String domain = mJobApp.getConnectedDomain();
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(domain);
            DebugLog.d(":handleActionToFCM():token" + token);
            DebugLog.d(":handleActionToFCM():isRegister" + isRegister);
            DebugLog.d(":handleActionToFCM():cookie:" + (cookie != null));
            DebugLog.d(":handleActionToFCM():APLBase:" + mAplBase);
            // With a null instance, registration is skipped and reported as unsuccessful, so a
            // dialog waiting on it is closed.
            if (mAplBase != null) {
                // isRegister becomes the flag sent by registerPermissionFlag.
                if (isRegister) {
                    mAplBase.registerPermissionFlag(true, cookie);
                } else {
                    mAplBase.registerPermissionFlag(false, cookie);
                }
            } else {
                DebugLog.e("mAplBase is null");
                if (mCallback != null) {
                    // With no server result, the requested isRegister is passed back as the flag.
                    mCallback.dismissPushNotificationDialog(NotificationSettingActivity.RegisterMode.UNSUCCESS, isRegister);
                }
            }
        }
    }

    /**
     * Same fetch as LoadPermissionCaller. Although call() declares Exception, an IOException is
     * still caught and turned into null.
     */
    private class AppStartSetPermissionCaller implements Callable<String> {
        @Override
        public String call() throws Exception {
            try {
                return FirebaseInstanceId.getInstance().getToken(BuildConfig.FCM_SENDER_ID, "FCM");
            } catch (IOException e) {
                DebugLog.e(e.getMessage(), e);
            }
            return null;
        }
    }

    /**
     * Implemented by the owner of the progress and result dialogs. The null-instance calls come
     * from the main thread; listener-driven calls come on whatever thread APLBase delivers its
     * results.
     */
    public interface HandleDialogCallback {
        /**
         * isInquiry is true for a failed inquiry and false for a failed registration;
         * permissionFlag is the value the listener received.
         */
        void dismissProgressDialogByConnectionError(boolean isInquiry, boolean permissionFlag);

        /**
         * プッシュ通知設定処理完了
         *
         * @param permissionFlag           true：プッシュ通知設定ON　false：プッシュ通知設定OFF
         * @param registerMode プッシュ通知設定成否判定
         */
        void dismissPushNotificationDialog(NotificationSettingActivity.RegisterMode registerMode, boolean permissionFlag);

        /**
         * FCM処理完了後にダイアログ表示
         */
        void showPushNotificationDialog();

        /**
         * プッシュ通知許可判定処理完了
         *
         * @param permissionFlag 許可判定の許可判定結果　true：プッシュ通知設定ON　false：プッシュ通知設定OFF
         */
        void dismissInquiryPermissionDialog(boolean permissionFlag);

        /**
         * 許可判定時失敗時の処理
         */
        void dismissInquiryPermissionDialogByError();
    }

    /**
     * Starts a token fetch as soon as the object is built. The context's application context must
     * be a JobApplication, or the cast throws ClassCastException.
     */
    public FCMActionHandler(Context context, HandleDialogCallback callback, boolean isNeedInquiry) {
        this.mContext = context;
        this.mCallback = callback;
        this.mIsNeedInquiry = isNeedInquiry;
        mJobApp = (JobApplication) context.getApplicationContext();
        // Uses a fresh single-thread executor for each fetch. Calling shutdown() right after
        // execute() lets the queued task finish and then ends the thread, so no executor is kept.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        LoadPermissionCaller callable = new LoadPermissionCaller();
        executor.execute(new LoadPermission(callable));
        executor.shutdown();
    }

    /**
     * Each call starts an independent fetch on its own executor. Two quick calls can finish in
     * either order, and each one replaces mAplBase.
     */
    public void handleActionToFCM(boolean isRegister) {
        DebugLog.d(" <- handleActionToFCM()");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AppStartSetPermissionCaller callable = new AppStartSetPermissionCaller();
        executor.execute(new AppStartSetPermission(callable, isRegister));
        executor.shutdown();
    }
}
