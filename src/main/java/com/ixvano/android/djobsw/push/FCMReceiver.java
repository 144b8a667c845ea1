/*
 * Handles Firebase Cloud Messaging callbacks for the app. When a new token arrives, it starts the
 * APLBase push SDK and registers the notification permission flag, but only if a policy version
 * was saved as agreed. An incoming data message is dropped if it has no body or repeats the
 * message id saved in preferences; otherwise it becomes a system notification, provided the
 * APLBase permission flag is agreed. Icon and campaign images are downloaded one after another
 * through an OCSP-wrapped connection, and the campaign image is fitted and centred on a canvas
 * sized from screen density. Preferences carry state between calls: the last message id and a
 * rolling PendingIntent request code.
 */
package com.ixvano.android.djobsw.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixvano.android.djobsw.BuildConfig;
import com.ixvano.android.djobsw.DebugLog;
import com.ixvano.android.djobsw.R;
import com.ixvano.android.djobsw.activity.NotificationReceiverActivity;
import com.ixvano.android.djobsw.util.PreferencesUtil;
import com.ixvano.android.djobsw.util.Util;
import com.ixvano.android.library.aplbasepush.APLBase;
import com.ixvano.android.library.aplbasepush.APLBaseDefine;
import com.ixvano.android.library.aplbasepush.APLBaseListener;
import com.ixvano.android.ocsplib.OcspURLConnection;
import com.ixvano.android.ocsplib.OcspUtil;
import com.ixvano.android.ocsplib.exception.OcspParameterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.SSLException;

public class FCMReceiver extends FirebaseMessagingService {

    /**
     * Preference key for the id of the last message handled; onMessageReceived compares each
     * incoming xAPL_msg_id with it so that a message delivered twice does not post twice.
     */
    private static final String KEY_LAST_MESSAGE_ID = "KEY_LAST_MESSAGE_ID";

    /**
     * Keys written into the local error bundle inside getBitmapImageURL; that bundle is never
     * returned, so they only record which failure path ran.
     */
    private static final String SSL_ERROR = "SSL_ERROR";
    private static final String NO_INTERNET_CONNECTION = "no_internet_connection";

    /**
     * 通知許諾フラグ登録結果を受け取るリスナー
     */
    private APLBaseListener agreedListener = new APLBaseListener() {
        // Only this callback does anything: it logs the error code, message and flag produced by
        // registerPermissionFlag. The other two callbacks are empty.
        @Override
        public void onRegisterPermissionFlag(String errCode, String message, boolean flag) {
            DebugLog.d("InstanceID onRegisterPermissionFlag errCode:"+errCode+" message:"+message+" flag:"+flag);
        }

        @Override
        public void onInquiryPermissionFlag(String errCode, String message, boolean flag) {

        }

        @Override
        public void onOpenNotification(String errCode, String message) {

        }
    };

    /**
     * 新しいFCMInstanceIDトークンが生成された時に呼び出されます。
     * @param token 新しく生成されたトークンの値
     */
    @Override
    public void onNewToken(String token) {
        DebugLog.d("onNewToken : " + token);
        //利用規約の同意をしたか確認し、同意していなかったら処理しない
        int version = PreferencesUtil.getInt(this, "POLICY_LAST_AGREED_VERSION", -1);
        // The key returns -1 when it was never stored, so any stored version, including 0, counts
        // as agreed.
        if (version != -1) {
            //利用規約に同意しているのでSDKの初期化
            APLBase aplBase = APLBase.createInstance(this, BuildConfig.APLBASE_SERVICE_ID, token, Util.headerAuthBased64Encode(this), agreedListener);
            // The flag is read from stored state, so it is checked before the instance is. Any
            // value other than PERMISSION_FLAG_DISAGREED, including one that was never set, leads
            // to registering true.
            final int value = APLBase.getPermissionFlag(this);
            //通知許諾フラグが未設定でなければ許諾フラグを登録する
            if (value != APLBaseDefine.PERMISSION_FLAG_DISAGREED) {
                if (aplBase != null) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    // The WebView cookie for the connected domain goes with the registration
                    // request.
                    String cookie = cookieManager.getCookie(BuildConfig.CONNECTED_DOMAIN);
                    aplBase.registerPermissionFlag(true, cookie);
                } else {
                    DebugLog.e("Failed to get APL instance");
                }
            }
        } else {
            //利用規約に未同意なのでログを出力して処理を終了
            DebugLog.w("It's never agreed to a policy");
        }
    }

    /**
     * メッセージを受信したときに呼び出されます。
     * @param remoteMessage Firebase クラウド メッセージングからメッセージを受信できます。
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> remoteData = remoteMessage.getData();
        // Every field comes from the data map, so a missing key gives null rather than an
        // exception.
        String title = remoteData.get("title");
        String body = remoteData.get("body");
        String url = remoteData.get("url");
        String imageUrl = remoteData.get("imageUrl");
        String msgId = remoteData.get("xAPL_msg_id");
        String campaignImgUrl = remoteData.get("campaignImgUrl");

        DebugLog.d("## from=" + from + ", title=" + title + ", body=" + body + ", url=" + url + ", imageUrl=" + imageUrl + ", msgId=" + msgId + ", campaignImgUrl=" + campaignImgUrl );

        // When no title is sent, the app's label from the package manager is used instead. If that
        // lookup fails, the title stays empty and is still used.
        if (TextUtils.isEmpty(title)) {
            final PackageManager pm = getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                // API 33 added the ApplicationInfoFlags overload; older devices use the int flags
                // form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    applicationInfo = pm.getApplicationInfo(this.getPackageName(), PackageManager.ApplicationInfoFlags.of(0));
                } else {
                    applicationInfo = pm.getApplicationInfo(this.getPackageName(), 0);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (applicationInfo != null) {
                title = (String) pm.getApplicationLabel(applicationInfo);
            }
        }

        // A message without a body is dropped before the id check, so its id is not saved.
        if (TextUtils.isEmpty(body)) {
            DebugLog.e("body is empty");
            return;
        }

        // 前回と異なるmsgIdの場合のみ通知し、msgIdを保存する
        final String lastMsgId = PreferencesUtil.getString(this, KEY_LAST_MESSAGE_ID, null);
        // Trace: the stored id is null and id A arrives, so it is shown and A is saved. A arrives
        // again and is skipped. B arrives and is shown.
        if (lastMsgId == null || ! TextUtils.equals(lastMsgId, msgId)) {
            DebugLog.e("lastMsgId and msgId is different");
            final int value = APLBase.getPermissionFlag(this);
            if (value == APLBaseDefine.PERMISSION_FLAG_AGREED) {
                // With no URL, or if the download fails, the large icon falls back to a bundled
                // drawable.
                Bitmap bmp = null;
                if (!TextUtils.isEmpty(imageUrl)) {
                    // Both downloads block the calling thread, one after the other. Each is
                    // bounded by the configured connect and read timeouts.
                    bmp = getBitmapImageURL(imageUrl);
                }
                if (bmp == null) {
                    DebugLog.d("bmp(imageUrl) is Null");
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icd_adaptive_djob_sumaho);
                }
                Bitmap campaignImgBmp = null;
                if (!TextUtils.isEmpty(campaignImgUrl)) {
                    campaignImgBmp = getBitmapImageURL(campaignImgUrl);
                }
                if (campaignImgBmp == null) {
                    DebugLog.d("campaignImgBmp is Null");
                } else {
                    // The campaign image is resized only if it decoded. A null image makes
                    // sendNotification use BigTextStyle instead.
                    campaignImgBmp = fitCampaignImgBmp(campaignImgBmp);
                }
                sendNotification(title, body, msgId, url, bmp, campaignImgBmp);
            } else {
                DebugLog.w("APLBase permission is not agreed.");
            }

            // The id is saved even when permission is not agreed, so the same message will not be
            // shown later after permission changes.
            PreferencesUtil.putString(this, KEY_LAST_MESSAGE_ID, msgId);
        } else {
            DebugLog.e("lastMsgId and msgId are the same");
        }
    }

    /**
     * 通知を表示します。
     * @param title 表示するメッセージのタイトル
     * @param messageBody 表示するメッセージボディ
     * @param msgId メッセージID
     * @param url メッセージに一緒に送られてきたURL
     * @param largeBmp 左の大きいアイコンとして使います。
     * @param campaignImgBmp 指定された場合は BigPictureStyle の画像として使います。
     */
    private void sendNotification(String title, String messageBody, String msgId, String url, Bitmap largeBmp, Bitmap campaignImgBmp) {
        // 通知クリック時のインテントを設定（Activityを直接呼び出すのではなく、一旦レシーバを生体する）
        Intent intent = new Intent(this, NotificationReceiverActivity.class);
        // NEW_TASK is needed because the activity is started from outside any existing activity
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        long timeStamp = System.currentTimeMillis();
        // The same timestamp, in seconds, becomes the notification id at notify.
        intent.putExtra(NotificationReceiverActivity.NOTIFIED_TIME, timeStamp);
        intent.putExtra(NotificationReceiverActivity.MESSAGE_ID, msgId);
        intent.putExtra(NotificationReceiverActivity.URL, url);

        // PendingIntentが同じだと一つしか設定されないので requestCode をインクリメントする
        int requestCode = PreferencesUtil.getInt(this, "PUSH_REQUEST_CODE", 0);
        DebugLog.d("Notification requestCode: " + requestCode);
        // The stored code cycles through 1, 2, … up to Integer.MAX_VALUE - 1, then resets to 0. At
        // MAX_VALUE - 1, adding one gives MAX_VALUE, which fails the check. A new code for each
        // notification keeps FLAG_UPDATE_CURRENT from overwriting the extras of older
        // notifications.
        requestCode = ((requestCode + 1) < Integer.MAX_VALUE) ? (++requestCode) : 0;
        // Android 12 and later require a mutability flag on every PendingIntent; IMMUTABLE is
        // enough here because the extras are fixed at this point.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PreferencesUtil.putInt(this, "PUSH_REQUEST_CODE", requestCode);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "d_job_notification")
                        .setSmallIcon(R.mipmap.ic_sw_noti)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        // ユーザーのタップや選択後、自動的に通知を消す
                        .setAutoCancel(true)
                        // タップ時の処理
                        .setContentIntent(pendingIntent)
                        // 左の大きいアイコン
                        .setLargeIcon(largeBmp);
        // A campaign image selects BigPictureStyle with the body as summary text; without one,
        // BigTextStyle shows the full body when expanded.
        if (campaignImgBmp == null) {
            DebugLog.d("Notification set style BigTextStyle");
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            // 通知の展開時に表示される本文
                            .bigText(messageBody)
                            // 通知の展開時に表示されるタイトル
                            .setBigContentTitle(title))
                    .setLargeIcon(largeBmp);
        } else {
            DebugLog.d("Notification set style BigPictureStyle");
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(campaignImgBmp)
                    // 通知の展開時に表示されるタイトル
                    .setBigContentTitle(title)
                    // 通知の展開時に表示される本文
                    .setSummaryText(messageBody));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Returning here posts nothing, but the request code has already been advanced and saved.
        if (notificationManager == null) {
            return;
        }

        // Channels exist from API 26 on. Creating an existing channel again leaves the user's
        // importance setting unchanged, so repeating this call on every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel
                    = new NotificationChannel(getString(R.string.text_notify_channel_id),
                    getString(R.string.text_notify_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // タイムスタンプ（秒）を通知IDとして使う
        notificationManager.notify((int) (timeStamp / 1000), notificationBuilder.build());
        DebugLog.d("## NotificationManager#notify()");
    }

    /**
     * Returns null for an empty URL, for a failure while preparing the connection, for an I/O or
     * SSL error, or when the bytes are not a decodable image.
     */
    private Bitmap getBitmapImageURL(String imageUrl){
        final Bundle errBundle = new Bundle();
        Bitmap bmp = null;
        if(TextUtils.isEmpty(imageUrl)){
            DebugLog.d("imageUrl is Null or 0-length");
            return bmp;
        }
        InputStream inputStream = null;
        OcspURLConnection urlConnection = null;
        HttpURLConnection httpUrlConnection = null;
        // OCSP実行
        try {
            httpUrlConnection = (HttpURLConnection)new URL(imageUrl).openConnection();
            httpUrlConnection.setReadTimeout(BuildConfig.READ_TIMEOUT);
            httpUrlConnection.setConnectTimeout(BuildConfig.CONNECT_TIMEOUT);
            urlConnection = new OcspURLConnection(httpUrlConnection);
            // If OcspUtil.init throws, urlConnection has already been assigned, so the download
            // still goes ahead.
            OcspUtil.init(this);
        } catch (IOException | OcspParameterException e) {
            errBundle.putString(NO_INTERNET_CONNECTION, NO_INTERNET_CONNECTION);
            DebugLog.e(e.getMessage(), e);
        }

        DebugLog.d("Basic Auth disable");

        try {
            // 接続の準備に失敗した場合は画像を取得しない
            if (urlConnection == null) {
                return bmp;
            }
            // The connection opens through the OCSP wrapper, while the body is read from the
            // underlying HttpURLConnection it wraps.
            urlConnection.connect();
            DebugLog.d("HTTPURLCONNECTION CONNECTED");
            inputStream = httpUrlConnection.getInputStream();
            ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
            byte[] tmpBuf =  null;
            try {
                // The whole body is read one byte at a time into memory before decoding.
                for(int b = inputStream.read(); b != -1; b = inputStream.read()){
                    baoStream.write(b);
                }
                tmpBuf = baoStream.toByteArray();
            } finally {
                baoStream.close();
            }
            // decodeByteArray returns null for an empty or non-image body, and the caller then
            // falls back.
            bmp = BitmapFactory.decodeByteArray(tmpBuf,0, tmpBuf.length);
        } catch (SSLException e) {
            errBundle.putString(SSL_ERROR, SSL_ERROR);
            DebugLog.e(e.getMessage(), e);
        } catch (IOException e) {
            DebugLog.e(e.getMessage(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    DebugLog.e(e.getMessage(), e);
                }
            }
            // The finally block also runs on the early return above, so any connection that was
            // opened is always disconnected.
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
        return bmp;
    }

    private Bitmap fitCampaignImgBmp(Bitmap campaignImgBmp) {
        DebugLog.d("Fit campaign image to bigPicture display");
        // Uses the system display density. At density 2.0 the target is 900 by 384 px; at 3.0 it
        // is 1350 by 576 px.
        final float density = Resources.getSystem().getDisplayMetrics().density;
        final int resolutionWidth = (int)(450.0F * density);
        final int resolutionHeight = (int)(192.0F * density);
        DebugLog.d("bigPicture display size: width " + resolutionWidth + ": height " + resolutionHeight);
        final int campaignImgBmpWidth = campaignImgBmp.getWidth();
        final int campaignImgBmpHeight = campaignImgBmp.getHeight();
        DebugLog.d("campaignImgBmp size: width " + campaignImgBmpWidth + ": height " + campaignImgBmpHeight);
        Matrix matrix = getMatrix(campaignImgBmpWidth, campaignImgBmpHeight, resolutionWidth, resolutionHeight);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        // The output is always exactly the target size. ARGB_8888 leaves any area the scaled image
        // does not cover transparent.
        Bitmap bitmap = Bitmap.createBitmap(resolutionWidth, resolutionHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(campaignImgBmp, matrix, paint);
        return bitmap;
    }

    private Matrix getMatrix(int originalWidth, int originalHeight, int resolutionWidth, int resolutionHeight) {
        DebugLog.d("Get fit matrix");
        float scale = getMaxScaleToParent(originalWidth, originalHeight, resolutionWidth, resolutionHeight);
        DebugLog.d("scale=" + scale);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Centres the scaled image using int division. Example: a 1000 by 1000 image in a 900 by
        // 384 target has scale 0.384, giving 384 by 384, so the shift is (900-384)/2 = 258 across
        // and 0 down.
        matrix.postTranslate((resolutionWidth - (int)(originalWidth * scale)) / 2, (resolutionHeight - (int)(originalHeight * scale)) / 2);
        return matrix;
    }

    private float getMaxScaleToParent(int originalWidth, int originalHeight, int resolutionWidth, int resolutionHeight) {
        float scaleX = (float)resolutionWidth / (float)originalWidth;
        float scaleY = (float)resolutionHeight / (float)originalHeight;
        // Taking the smaller ratio fits the whole image inside the target without cropping. An
        // image smaller than the target is enlarged.
        return Math.min(scaleX, scaleY);
    }
}
