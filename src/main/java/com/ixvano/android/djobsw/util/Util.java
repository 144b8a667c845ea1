package com.ixvano.android.djobsw.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ixvano.android.djobsw.BuildConfig;
import com.ixvano.android.djobsw.DebugLog;
import com.ixvano.android.djobsw.JobApplication;
import com.ixvano.android.djobsw.R;
import com.ixvano.android.library.aplbasepush.connection.ConnectionUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Helpers shared by the app's screens.
 */
public class Util {

    private static final String ID_MANAGER_PACKAGE_NAME = "com.ixvano.android.idmanager";
    /** Cookie that carries the advertising id to the site. */
    private static final String COOKIE_ADID = "adid";

    public static boolean checkConnection(Context context) {
        return new ConnectionUtil(context).isConnected();
    }

    /**
     * @return the https URL of an ACTION_VIEW launch (AppLinks), else null
     */
    public static String getAppLinksUrl(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null && "https".equals(intent.getData().getScheme())) {
            return intent.getDataString();
        }
        return null;
    }

    public static boolean isUrlSchemeLaunch(Context context, Intent intent) {
        return intent != null && intent.getData() != null
                && context.getString(R.string.url_scheme).equals(intent.getData().getScheme());
    }

    /**
     * @return 1 for a URL of the white list, 2 for the black list, -999 for a URL that is not
     * http(s), else 0
     */
    public static int isAllowWebViewUrl(Context context, String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return -999;
        }
        if (startsWithEntry(url, PreferencesUtil.getString(context, "ID_MANAGE_WHITE_LIST", null))) {
            return 1;
        }
        if (startsWithEntry(url, PreferencesUtil.getString(context, "ID_MANAGE_BLACK_LIST", null))) {
            return 2;
        }
        return 0;
    }

    /**
     * @param list a list as SplashActivity caches it (List.toString: "[a, b]")
     */
    private static boolean startsWithEntry(String url, String list) {
        if (TextUtils.isEmpty(list) || list.length() < 2) {
            return false;
        }
        for (String entry : list.substring(1, list.length() - 1).split(", ")) {
            if (!entry.isEmpty() && url.startsWith(entry)) {
                return true;
            }
        }
        return false;
    }

    public static void goWeb(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.e("browser not found.", e);
        }
    }

    /**
     * Opens the app's store page.
     */
    public static void updateNewVer(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.e("store not found.", e);
        }
    }

    public static void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    public static boolean checkIdManager(Context context) {
        try {
            context.getPackageManager().getPackageInfo(ID_MANAGER_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sets the advertising id as a cookie of the app's site, on a background thread.
     */
    public static void startSetAdidOnCookie(Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    String domain = ((JobApplication) appContext).getConnectedDomain();
                    CookieManager.getInstance().setCookie(domain, COOKIE_ADID + "=" + info.getId());
                } catch (IOException e) {
                    DebugLog.e(e.getMessage(), e);
                }
            }
        }).start();
    }

    public static void setWebviewDebug() {
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
    }

    /**
     * @return the file path of a content uri, or null
     */
    public static String getPath(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /**
     * @return the push server's Basic credentials, Base64 encoded
     */
    public static String headerAuthBased64Encode(Context context) {
        String credentials = BuildConfig.PUSH_AUTH_USER + ":" + BuildConfig.PUSH_AUTH_PASSWORD;
        return Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
