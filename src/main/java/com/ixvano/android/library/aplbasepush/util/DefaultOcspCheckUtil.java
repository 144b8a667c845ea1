/*
 * Wraps a caller's HttpURLConnection in an OcspURLConnection after initialising OcspUtil with the
 * given context, and passes on this object's cache setting. The cache flag, OCSP flag and stub
 * mode are per-instance fields set and read through plain accessors. setUseCache must be called
 * before getOcspURLConnection for it to affect the returned connection.
 */
package com.ixvano.android.library.aplbasepush.util;

import android.content.Context;

import com.ixvano.android.library.aplbasepush.APLBaseDefine;
import com.ixvano.android.ocsplib.OcspURLConnection;
import com.ixvano.android.ocsplib.OcspUtil;
import com.ixvano.android.ocsplib.exception.OcspParameterException;

import java.net.HttpURLConnection;

/**
 * OCSP網管を行います
 */
public class DefaultOcspCheckUtil {

    /**
     * Defaults to true, so connections use the cache unless setUseCache(false) is called first.
     */
    boolean isUseCache = true;
    private int flag = APLBaseDefine.OCSP_DO_NOT_USE;
    /**
     * Package-private so that the subclass OcspCheckUtil in the same package can overwrite it
     * directly.
     */
    int stubMode = APLBaseDefine.OCSP_DO_NOT_USE;

    /**
     * OcspURLConnection取得
     */
    public OcspURLConnection getOcspURLConnection(Context context, HttpURLConnection con) {

        // OcspUtil.init runs on every call. An OcspParameterException from it or from the wrapper
        // constructor makes this method return null, so callers must check for null.
        try {
            // 初期化
            // URLConnectionをコンストラクタにセット
            OcspUtil.init(context);
            OcspURLConnection ocspCon = new OcspURLConnection(con);

            LogUtil.d("[ocsp] cache:" + isUseCache);
            ocspCon.setUseCache(isUseCache);

            LogUtil.d("[ocsp] stubMode:" + stubMode);

            return ocspCon;

        } catch (OcspParameterException e) {
            LogUtil.e(e.getMessage(),e);

            return null;
        }
    }

    /**
     * キャッシュの使用指定
     * @param isUseCache : キャッシュを使う場合はtrue & キャッシュを使わない場合はfalse
     */
    public void setUseCache(boolean isUseCache) {
        this.isUseCache = isUseCache;
    }

    /**
     * フラグを設定
     * @param flag OCSPフラグ
     */
    public void setFlag(int flag) {
        this.flag = flag;
    }


    /**
     * スタブモード
     */
    public void setStubMode(int mode) {
        this.stubMode = mode;
    }

    /**
     * Cacheを使用するか否かを返す
     * @return Cacheを使用する場合はtrue true:Cacheを使用する、false:Cacheを使用しない。
     */
    public boolean isUseCache() {
        return this.isUseCache;
    }

    /**
     * フラグ取得
     * @return フラグ
     */
    public int getFlag() {
        return this.flag;
    }

    /**
     * スタブモード
     */
    public int getStubMode() {
        return this.stubMode;
    }
}
