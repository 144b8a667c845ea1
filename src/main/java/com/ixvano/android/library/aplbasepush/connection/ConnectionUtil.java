/*
 * Checks whether the device can reach the network and sends one JSON POST request for a BaseModel,
 * writing the outcome back into that model. isConnected tries Wi-Fi first and falls back to the
 * mobile check. doConnection gets the URL and body from the model and sets Basic auth, optional
 * Cookie and X-AppToken headers and a User-agent. It connects through the OcspCheckUtil wrapper,
 * streams the body and hands the response text to model.parseResponseData. Failures become an
 * error code and, usually, a message on the model. The Context given to the constructor is the
 * only state, used for system services, preferences and package info.
 */
package com.ixvano.android.library.aplbasepush.connection;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixvano.android.library.aplbasepush.APLBaseDefine;
import com.ixvano.android.library.aplbasepush.util.LogUtil;
import com.ixvano.android.library.aplbasepush.util.OcspCheckUtil;
import com.ixvano.android.library.aplbasepush.util.PreferenceHelper;
import com.ixvano.android.ocsplib.OcspURLConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * 通信処理を共通で行うクラスです。
 */
public class ConnectionUtil {

    /**
     * 端末のサービスコンテキスト(Context)<br>
     */
    private Context mContext;

    /**
     * タイムアウト時間(msec)<br>
     */
    private static final int TIMEOUT_DURATION = 30 * 1000;

    /**
     * サーバー応答タイムアウト時間(msec)<br>
     */
    private static final int READ_TIMEOUT_DURATION = 45 * 1000;


    /**
     * コンストラクタ
     *
     * @param context サービスコンテキスト
     */
    public ConnectionUtil(Context context) {
        // The context is kept for the object's lifetime and read by every method for system
        // services, preferences and package info, so it must not be null.
        this.mContext = context;
    }


    /**
     * 通信可能有無を判断します。
     *
     * @return true --> 接続可
     */
    public boolean isConnected() {
        // Wi-Fi is checked first so the log shows which path succeeded; when Wi-Fi fails or is
        // only partly usable, the mobile check still decides the result.
        if (isWifiConnected()) {
            LogUtil.d("wifi is connected.");
            return true;
        }

        boolean ret = isMobileNetworkConnected();
        LogUtil.d("isConnected = " + ret);
        return ret;
    }



    private static final String RESPONSE_MODE = "X-Framework-Response-Mode";

    /**
     * Wi-Fi通信状態を判断します。
     *
     * <pre>
     * Android M 未満：NetworkInfo#isConnected 戻り値がtrueで、通信可能に判定する。
     * Android M 以降: NetworkCapabilities#hasCapability
     * </pre>
     *
     * @return true: Wi-Fi通信中。
     */
    private boolean isWifiConnected() {
        // A missing ConnectivityManager counts as no Wi-Fi, so isConnected goes on to the mobile
        // check instead of failing.
        ConnectivityManager connectivityManager =
            (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            LogUtil.d("fail get connectivityManager");
            return false;
        }

        // On API 23 and later, only the active network is inspected, so a Wi-Fi link that is up
        // but not the default network returns false here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    // Both capabilities are required, so Wi-Fi that has internet but has not
                    // passed the system's validation check (for example, a captive portal) counts
                    // as not connected.
                    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
            }
        } else {
            // Before API 23 the older NetworkInfo API is used, and only the type and isConnected
            // flag are checked, with no validation.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return networkInfo.isConnected();
            }
        }

        return false;
    }

    /**
     * モバイルネットワークの通信状態を判断します。
     *
     * <pre>
     * Android P 以前:
     *   ConnectivityManager#getActiveNetworkInfo の戻り値がnullでないとき、
     *   NetworkInfo#isConnected 戻り値がtrueで、通信可能に判定する。
     * Android Q 以降:
     *   TelephonyManager#getDataState が
     *   TelephonyManager#DATA_CONNECTED と等しいとき、通信可能に判定する
     * </pre>
     *
     * @return true: 通信中。
     */
    private boolean isMobileNetworkConnected() {
        // Check data connection status
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // On API 29 and later the decision rests only on the telephony data state, so any
            // state other than DATA_CONNECTED (for example, suspended or connecting) yields false.
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                LogUtil.d("fail get telephonyManager");
                return false;
            }
            int networkStatus = telephonyManager.getDataState();
            return networkStatus == TelephonyManager.DATA_CONNECTED;
        }

        // Up to API 28, this path accepts any connected active network whatever its type, not just
        // a cellular one.
        ConnectivityManager connectivityManager =
            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            LogUtil.d("fail get connectivityManager");
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.isConnected()) {
                return true;
            }
        }
        return false;
    }


    /**
     * 通信処理実行
     *
     * @param model BaseModelクラス
     * @param basicAuth Basic認証値
     * @param cookie Cookie
     * @param appToken x-appTokenの値
     * @param ocspUtil OCSPチェック用ユーティリティ
     */
    public void doConnection(BaseModel model, String basicAuth, String cookie, String appToken, OcspCheckUtil ocspUtil) {

        // Response text is collected here so that both the success path and the error-stream path
        // can fill it before parsing.
        StringBuilder responseStrBuilder = new StringBuilder();

        InputStream in = null;
        InputStreamReader inReader = null;
        BufferedReader br = null;
        OutputStreamWriter outWriter = null;
        BufferedWriter bw = null;
        HttpURLConnection connection = null;

        // 通信先URL作成
        String urlString = model.createUrl();
        // The model decides the target; a null URL means this model type is not sent, and the
        // method returns without touching the model's error fields.
        LogUtil.d("connectionUrl:" + urlString);

        // 通信種別判定
        if (urlString == null) {
            LogUtil.e("通信種別対象外");
            return;
        }

        // Authorizationヘッダチェック
        if (basicAuth == null) {
            LogUtil.e("Authorizationヘッダが空");
            return;
        }

        try {
            // PushKeyModel の場合、許可状態を保存する
            if (model instanceof PushKeyModel) {
                // This preference is written before any network step, so if the request fails it
                // keeps the no-data flag unless later model code overwrites it.
                PreferenceHelper.newInstance(mContext).putInt(PreferenceHelper.KEY_APLBASE_PERMISSION, APLBaseDefine.PERMISSION_FLAG_NO_DATA);
            }
            // A badly formed URL throws MalformedURLException here and is reported as an internal
            // error with the exception text as the message.
            URL url = new URL(urlString);

            // コネクション取得
            connection = (HttpURLConnection) url.openConnection();

            // タイムアウト
            // 接続時間
            connection.setConnectTimeout(TIMEOUT_DURATION);
            // 読み取り時間
            connection.setReadTimeout(READ_TIMEOUT_DURATION);

            // リクエストメソッド
            connection.setRequestMethod("POST");
            connection.setRequestProperty("format", "JSON");
            connection.setRequestProperty("Content-type", "application/json");
            // basicAuth is sent as given after the "Basic " prefix, so the caller must supply the
            // already-encoded credential; an empty string still passes the earlier null check.
            connection.setRequestProperty("Authorization", "Basic " + basicAuth);

            if (!TextUtils.isEmpty(cookie)) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (!TextUtils.isEmpty(appToken)) {
                connection.setRequestProperty("X-AppToken", appToken);
            }

            // 端末情報を付加する
            String agent = System.getProperty("http.agent");
            String packageName = mContext.getPackageName();
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
            // From API 28 the long version code is used; older releases only offer the int
            // versionCode field.
            String version = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? Long.toString(packageInfo.getLongVersionCode()) : Integer.toString(packageInfo.versionCode);
            // The header becomes "<http.agent> <package> <version>". If the http.agent property is
            // unset, the literal text null takes its place.
            connection.setRequestProperty("User-agent", agent + " " + packageName + " " + version);

            connection.setDoInput(true);
            // Input and output are both enabled because a request body is written and a response
            // body is read on the same connection.
            connection.setDoOutput(true);

            // OCSPチェック実施
            if (ocspUtil == null) {
                // Without an OCSP utility no request is sent; only the error code is set, the
                // message stays as it was, and the finally block just disconnects.
                model.setErrorCode(APLBaseDefine.LIB_INTERNAL_ERROR);

            } else {
                // The wrapper must connect before getOutputStream is called, so that the OCSP
                // handling runs before any request bytes leave the device.
                OcspURLConnection conn = ocspUtil.getOcspURLConnection(mContext, connection );
                LogUtil.d("[ocsp] flag:" + ocspUtil.getFlag());
                // -9999 はフラグ指定なしで接続する
                if (ocspUtil.getFlag() == APLBaseDefine.OCSP_DO_NOT_USE) {
                    conn.connect();
                } else {
                    conn.connect(ocspUtil.getFlag());
                }


                // リクエストボディ送信時
                outWriter = new OutputStreamWriter(connection.getOutputStream());
                bw = new BufferedWriter(outWriter);
                String requestParam = model.createRequestParams();
                // The whole body string from the model is written at once and flushed before the
                // input stream is opened, which completes the request.
                bw.write(requestParam);
                bw.flush();
                LogUtil.d("request:" + requestParam);

                // レスポンスボディ受信時
                in = connection.getInputStream();
                inReader = new InputStreamReader(in);
                br = new BufferedReader(inReader);
                String str;
                // readLine drops line endings, so each line gets a newline appended; the text
                // passed on always ends with one extra newline when the body is non-empty.
                while ((str = br.readLine()) != null) {
                    responseStrBuilder.append(str).append("\n");
                }
                LogUtil.d("server return body:" + responseStrBuilder.toString());

                // The model parses the body only after the whole stream has been read.
                model.parseResponseData(responseStrBuilder.toString());
            }

        } catch (MalformedURLException e) {
            // The catch blocks run from narrow to broad. SSLException, SocketTimeoutException and
            // FileNotFoundException are subclasses of IOException, so they must come before the
            // general IOException catch or they would never be reached.
            model.setErrorCode(APLBaseDefine.LIB_INTERNAL_ERROR);
            model.setErrorMsg(e.toString());
            LogUtil.e(e.getMessage(), e);
        } catch (SSLException e) {
            // SSL例外
            model.setErrorCode(APLBaseDefine.LIB_SSL_ERROR);
            LogUtil.e(e.getMessage(), e);
        } catch (SocketTimeoutException e) {
            // タイムアウト例外
            model.setErrorCode(APLBaseDefine.LIB_CONNECTION_TIMEOUT);
            LogUtil.e(e.getMessage(), e);
        } catch (FileNotFoundException e) {
            // HttpURLConnection throws this from getInputStream for some HTTP error statuses (such
            // as 404), so the body is read from the error stream instead.
            LogUtil.e(e.getMessage(), e);
            // エラーレスポンス読み込み
            in = connection.getErrorStream();
            inReader = new InputStreamReader(in);
            br = new BufferedReader(inReader);
            String str;
            try {
                while ((str = br.readLine()) != null) {
                    responseStrBuilder.append(str).append("\n");
                }

                LogUtil.d("responseCode:" + connection.getResponseCode());
                // Reading the response code and headers here is only for logging; the model is not
                // updated unless reading fails.
                for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                    for (String value : entry.getValue()) {
                        LogUtil.d("header:" + entry.getKey() + ":" + value);
                    }
                }
                LogUtil.d("server return body(error):" + responseStrBuilder.toString());

            } catch (IOException e2) {
                LogUtil.e(e2.getMessage(), e2);
                model.setErrorCode(APLBaseDefine.LIB_INTERNAL_ERROR);
                model.setErrorMsg(e2.toString());
            }

            // X-Framework-Response-Mode ヘッダの有無でエラー種別を判断する
            if (connection.getHeaderFields().get(RESPONSE_MODE) != null) {
                // The header's value list is turned into a string with List.toString, so a single
                // value such as abc reaches the model as "[abc]".
                String responseMode = connection.getHeaderFields().get(RESPONSE_MODE).toString();
                model.parseErrorResponseData(responseStrBuilder.toString(), responseMode);
            } else {
                // Without the mode header the error is treated as a generic response error, with
                // the exception text as the message.
                model.setErrorCode(APLBaseDefine.LIB_RESPONSE_ERROR);
                model.setErrorMsg(e.toString());
            }

        } catch (PackageManager.NameNotFoundException | IOException e) {
            // その他例外
            LogUtil.e(e.getMessage(), e);
            // This covers a missing package entry for the app's own name and any other I/O
            // failure, such as a refused connection or a write error.
            model.setErrorCode(APLBaseDefine.LIB_INTERNAL_ERROR);
            model.setErrorMsg(e.toString());
        } finally {
            // リソース解放
            if (br != null) {
                // Each stream is closed in its own try block so one failure does not stop the rest
                // from closing. Any close failure overwrites the model's error code and message,
                // even after a successful parse.
                try {
                    br.close();
                } catch (IOException e) {
                    LogUtil.e(e.getMessage(), e);
                    model.setErrorCode(APLBaseDefine.LIB_INTERNAL_ERROR);
                    model.setErrorMsg(e.toString());
                }
            }

            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    LogUtil.e(e.getMessage(), e);
                    model.setErrorCode(APLBaseDefine.LIB_INTERNAL_ERROR);
                    model.setErrorMsg(e.toString());
                }
            }

            if (inReader != null) {
                try {
                    inReader.close();
                } catch (IOException e) {
                    LogUtil.e(e.getMessage(), e);
                    model.setErrorCode(APLBaseDefine.LIB_INTERNAL_ERROR);
                    model.setErrorMsg(e.toString());
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtil.e(e.getMessage(), e);
                    model.setErrorCode(APLBaseDefine.LIB_INTERNAL_ERROR);
                    model.setErrorMsg(e.toString());
                }
            }

            if (outWriter != null) {
                try {
                    outWriter.close();
                } catch (IOException e) {
                    LogUtil.e(e.getMessage(), e);
                    model.setErrorCode(APLBaseDefine.LIB_INTERNAL_ERROR);
                    model.setErrorMsg(e.toString());
                }
            }

            // Disconnect runs last, after all streams are closed, and whenever a connection object
            // was created, including the path where OCSP was skipped.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
