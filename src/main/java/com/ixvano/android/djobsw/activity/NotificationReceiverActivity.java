/*
 * Trampoline launched from a push notification: it routes the notification's URL, finishes at
 * once, and then reports the open to the push server in the background. A URL in this app's
 * scheme, or an empty URL, is opened with ACTION_VIEW, while any other URL goes to SplashActivity
 * as URL_BUNDLE. The report runs a FutureTask on a single-thread executor that fetches a Firebase
 * token. It then posts back to the main thread to build an APLBase instance and send the message
 * ID with the notified and opened times.
 */
package com.ixvano.android.djobsw.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixvano.android.djobsw.BuildConfig;
import com.ixvano.android.djobsw.DebugLog;
import com.ixvano.android.djobsw.R;
import com.ixvano.android.djobsw.util.Util;
import com.ixvano.android.library.aplbasepush.APLBase;
import com.ixvano.android.library.aplbasepush.APLBaseListener;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class NotificationReceiverActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate; NOTIFIED_TIME defaults to 0 when absent.
     */
    public static final String URL = "URL";
    public static final String MESSAGE_ID = "MESSAGE_ID";
    public static final String NOTIFIED_TIME = "NOTIFIED_TIME";

    private String mMsgId;
    private long mNotiTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_receiver);

        Intent intent = getIntent();
        String url = intent.getStringExtra(URL);
        mMsgId = intent.getStringExtra(MESSAGE_ID);
        mNotiTime = intent.getLongExtra(NOTIFIED_TIME, 0);

        DebugLog.d("## URL=" + url + ", MESSAGE_ID=" + mMsgId + ", NOTIFIED_TIME=" + mNotiTime);

        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith(this.getString(R.string.url_scheme))) {
                // ユーザ指定URLあり、自アプリのスキームと一致
                DebugLog.d("## PUSH URLあり: URLスキーム: ACTION_VIE(shceme)W起動");
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                // CLEAR_TOP removes any activities above an existing instance of the target in its
                // task, and NEW_TASK lets it start apart from this activity, which finishes right
                // away.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    DebugLog.e("browser not found.");
                    Toast.makeText(this, R.string.alert_msg_no_browser, Toast.LENGTH_SHORT).show();
                }
            } else {
                // 自アプリのスキーム以外
                DebugLog.d("## PUSH URLあり: スキーム以外の起動: SplashActivity起動");
                Intent i = new Intent(this, SplashActivity.class);
                i.putExtra("URL_BUNDLE", url);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        } else {
            // ユーザ指定URLなし
            DebugLog.d("## PUSH URLなし: ACTION_VIEW(shceme)起動");
            Uri uri = Uri.parse(this.getString(R.string.url_scheme) + "://");
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                DebugLog.e("browser not found.");
                Toast.makeText(this, R.string.alert_msg_no_browser, Toast.LENGTH_SHORT).show();
            }
        }
        // The open report below still runs after finish and uses this activity as its context.
        finish();

        // 開封通知をする
        ExecutorService executor = Executors.newSingleThreadExecutor();

        NotificationOpen notificationOpen = new NotificationOpen(new NotificationOpenCaller());
        executor.execute(notificationOpen);
        // shutdown lets the queued task run to completion and then releases the executor thread.
        executor.shutdown();
    }

    /**
     * Callback of opening notification to Push server
     */
    private APLBaseListener openNotificationListener = new APLBaseListener() {
        @Override
        public void onOpenNotification(String errCode, String message) {
            // Only logs the server's result code; a failed report is not retried.
            DebugLog.d("## 開封通知完了通知: onOpenNotification errCode:" + errCode + " message:" + message);
        }

        @Override
        public void onRegisterPermissionFlag(String errCode, String message, boolean permissionFlag) {
            // USE: 未使用
        }

        @Override
        public void onInquiryPermissionFlag(String errCode, String message, boolean permissionFlag) {
            // USE: 未使用
        }
    };

    /**
     * getToken blocks, so it runs on the executor thread. An IOException yields a null token
     * instead of failing the task.
     */
    private class NotificationOpenCaller implements Callable<String> {

        @Override
        public String call() throws Exception {
            String token = null;
            try {
                FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                token = instanceId.getToken(BuildConfig.FCM_SENDER_ID, "FCM");
                DebugLog.d("## Firebase#getToken() " + token);
            } catch (IOException ioe) {
                DebugLog.e(ioe.getMessage(), ioe);
            }
            return token;
        }
    }

    private class NotificationOpen extends FutureTask<String> {

        private String result = null;

        public NotificationOpen(Callable<String> callable) {
            super(callable);
        }

        @Override
        protected void done() {
            // done runs on the executor thread after call completes, so get returns without
            // waiting; any failure leaves result null. The value is then posted to the main looper
            // so that APLBase is created on the UI thread.
            try {
                result = get();
            } catch (ExecutionException e) {
                DebugLog.e(e.getMessage(), e);
            } catch (InterruptedException ie) {
                DebugLog.e(ie.getMessage(), ie);
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DebugLog.d("mainThread=" + (Thread.currentThread().equals(Looper.getMainLooper().getThread())));
                    onPostExecute(result);
                }
            });
        }

        /**
         * The report is sent only when the instance exists and the message ID has exactly 10
         * characters. A missing ID is skipped without a log entry, and an 8-character ID, for
         * example, is logged as invalid and not sent.
         */
        private void onPostExecute(String token) {
            APLBase aplBase = APLBase.createInstance(NotificationReceiverActivity.this,
                    BuildConfig.APLBASE_SERVICE_ID,
                    token,
                    Util.headerAuthBased64Encode(NotificationReceiverActivity.this),
                    openNotificationListener);

            // 開封通知をアプリサーバーに送る
            if (aplBase != null) {
                if (mMsgId != null) {
                    if (TextUtils.isEmpty(mMsgId) || mMsgId.length() != 10) {
                        DebugLog.e("## 開封通知: 送信失敗: msgId不正: " + mMsgId);
                    } else {
                        // The open time is taken here, after the token fetch, so it is later than
                        // the moment of the tap by however long that fetch took.
                        long openNotiTime = System.currentTimeMillis();
                        aplBase.openNotification(mMsgId, mNotiTime, openNotiTime);
                        DebugLog.d("## 開封通知: 送信中");
                    }
                }
            } else {
                DebugLog.e("## 開封通知: インスタンス生成失敗");
            }
        }
    }
}
