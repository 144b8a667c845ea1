/*
 * Checks a URL through the OCSP library and returns that library's integer result. Each call to
 * checkVerifyUrl initializes the library with the given context, applies the build-configured
 * connect and read timeouts, and then verifies the URL using the instance's cache flag. A stub
 * mode value, which defaults to OCSP_DO_NOT_USE, is held with a setter and a getter.
 */
package com.ixvano.android.djobsw.util;

import android.content.Context;

import com.ixvano.android.djobsw.BuildConfig;
import com.ixvano.android.djobsw.DebugLog;
import com.ixvano.android.ocsplib.OcspUtil;
import com.ixvano.android.ocsplib.exception.OcspParameterException;
import com.ixvano.android.ocsplib.exception.OcspRequestException;
import com.ixvano.android.ocsplib.exception.OcspResponseException;

/**
 * OSCPチェックを行います.
 * <pre>
 * OSCPチェックを行います.
 * </pre>
 */
public class DefaultOcspCheckUtil {
    /** OCSPライブラリ処理不要時に指定する無効値. */
    public static final int OCSP_DO_NOT_USE = -9999;

    /** OCSPライブラリのキャッシュ利用有無. */
    boolean isUseCache = true;
    /** OCSPライブラリのスタブモード. */
    int stubMode = OCSP_DO_NOT_USE;

    /**
     * URLのOCFPチェックを行います.
     * <pre>
     * URLのOCFPチェックを行います.
     * </pre>
     *
     * @param url 証明書判別対象URL
     * @return ライブラリチェック結果
     */
    public int checkVerifyUrl(Context context, String url) {
        // Initialization and timeouts are applied on every call, before verifyUrl, so each check
        // runs with them.
        try {
            OcspUtil.init(context);
            OcspUtil.setConnectTimeout(BuildConfig.CONNECT_TIMEOUT);
            OcspUtil.setReadTimeout(BuildConfig.READ_TIMEOUT);
            return OcspUtil.verifyUrl(url, this.isUseCache);
        } catch (OcspParameterException |
                OcspResponseException | OcspRequestException e2) {
            DebugLog.e(e2.getMessage(), e2);
            // Any of the three library exceptions is logged and turned into the fixed result 2
            // instead of being thrown; other exceptions still propagate.
            return 2;
        }
    }

    /**
     * OSCPのスタブモードの設定を行います.
     *
     * @param stubMode OSCPライブラリのスタブモード
     */
    public void setStubMode(int stubMode) {
        this.stubMode = stubMode;
    }

    /**
     * OSCPのスタブモードの取得を行います.
     *
     * @return OSCPライブラリのスタブモード
     */
    public int getStubMode() {
        return this.stubMode;
    }
}
