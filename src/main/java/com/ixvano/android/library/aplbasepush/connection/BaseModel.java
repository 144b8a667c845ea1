/*
 * Defines the common shape of a push API call. Each subclass supplies the URL, the JSON request
 * body and the parsing of a normal reply, and keeps its own error code and message behind the
 * abstract accessors. The inherited response field holds whatever the last parse produced.
 * parseErrorResponseData handles error replies of the two server error types: it fills a plain
 * BaseResponse and turns the reply into an error code string through setErrorCode.
 */
package com.ixvano.android.library.aplbasepush.connection;

import android.text.TextUtils;

import com.ixvano.android.library.aplbasepush.APLBaseDefine;
import com.ixvano.android.library.aplbasepush.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APL-PUSH API用Model抽象クラス
 */

public abstract class BaseModel {

    /**サーバーエラー判定用 systemErrorCode*/
    protected static final String XFWERROR = "[XFWERROR]";
    /** サーバーエラー判定用 responseErrorCode*/
    protected static final String X21ERROR = "[X21ERROR]";
    /** 成功用ErrorCodeプレフィックス*/
    protected static final String SUCCESS = "SUCCESS";
    /** エラー用ErrorCodeプレフィックス*/
    protected static final String SRV_ERR = "SRV_ERR";

    /**
     * Last parsed reply. Subclass parsing replaces it with its own response subtype, error parsing
     * replaces it with a plain BaseResponse, and both paths set it to null when there is no reply.
     * Typed getters must therefore check its class before casting.
     */
    protected BaseResponse response = null;

    /**
     *  レスポンス内容をセットする
     * @param replyStr 結果
     */
    protected abstract void parseResponseData(String replyStr);

    /**
     *  サーバーに通信するためのボディのparamを取得する
     * @return 通信params
     */
    protected abstract String createRequestParams();

    /**
     *  URLを取得
     * @return URL
     */
    protected abstract String createUrl();

    /**
     * エラーコードセットする
     * @param errorCode エラーコード
     */
    public abstract void setErrorCode(String errorCode);

    /**
     * エラーコードを取得する
     * @return エラーコード
     */
    public abstract String getErrorCode();

    /**
     * エラーMSGセットする
     * @param errorMsg エラー内容
     */
    public abstract void setErrorMsg(String errorMsg);

    /**
     * エラーMSGを取得する
     * @return エラー内容
     */
    public abstract String getErrorMsg();

    /**
     * リプライを解析し、サーバーのエラーを処理する
     *
     * @param replyStr 結果
     * @param serverErrorType サーバーのエラーType
     */
    public void parseErrorResponseData(String replyStr, String serverErrorType) {
        // An empty or null reply carries no details, so only a fixed code for the error type is
        // set. For any other type the error code is left as it was.
        if(TextUtils.isEmpty(replyStr)) {
            response = null;
            if(XFWERROR.equals(serverErrorType)) {
                this.setErrorCode("SVR_ERRXFWERROR0");
            } else if(X21ERROR.equals(serverErrorType)) {
                this.setErrorCode("SVR_ERRX21ERROR0");
            }

            return;
        }

        try {
            JSONObject reply = new JSONObject(replyStr);
            // A fresh BaseResponse is created before the type check. So even an unrecognised error
            // type replaces the previous response, while no error code is set.
            response = new BaseResponse();

            if (XFWERROR.equals(serverErrorType)) {
                // XFW errors read only the top-level systemErrorCode. For example, systemErrorCode
                // S1 gives SRV_ERRS1, and a reply without that key falls back to the fixed XFW
                // code.
                if (reply.has("systemErrorCode")) {
                    response.systemErrorCodeXFW = reply.getString("systemErrorCode");
                    this.setErrorCode(SRV_ERR + response.systemErrorCodeXFW);
                } else {
                    this.setErrorCode("SVR_ERRXFWERROR0");
                }
            } else if (X21ERROR.equals(serverErrorType)) {
                if (reply.has("errorLevel")) {
                    response.errorLevel = reply.getString("errorLevel");
                }

                // framework and business are read as nested objects. If either key holds something
                // that is not an object, getJSONObject throws and the catch below takes over.
                if (reply.has("framework")) {
                    if (reply.getJSONObject("framework").has("systemErrorCode")) {
                        response.systemErrorCodeX21 = reply.getJSONObject("framework").getString("systemErrorCode");
                    }
                }

                if (reply.has("business")) {
                    if (reply.getJSONObject("business").has("businessErrorInfo")) {
                        response.businessErrorInfo = reply.getJSONObject("business").getString("businessErrorInfo");
                    }

                    if (reply.getJSONObject("business").has("responseErrorCode")) {
                        response.responseErrorCode = reply.getJSONObject("business").getString("responseErrorCode");

                    }

                    if (reply.getJSONObject("business").has("embeddedString")) {
                        // embeddedString is read as an array, so a plain string under this key
                        // throws JSONException.
                        response.embeddedString = reply.getJSONObject("business").getJSONArray("embeddedString");

                    }
                }

                // Only responseErrorCode decides the X21 error code: business.responseErrorCode
                // E01 yields SRV_ERRE01, while a missing or empty one yields the fixed X21 code.
                // errorLevel, the framework code and businessErrorInfo are only stored in
                // response.
                if (TextUtils.isEmpty(response.responseErrorCode)) {
                    this.setErrorCode("SVR_ERRX21ERROR0");
                } else {
                    this.setErrorCode(SRV_ERR + response.responseErrorCode);
                }
            }
        } catch (JSONException e) {
            // Malformed JSON, including text that is not a JSON object, ends here with the
            // internal error code and the exception text as the message. response may still hold a
            // partly filled object.
            LogUtil.e(e.getMessage(), e);
            this.setErrorCode(APLBaseDefine.LIB_INTERNAL_ERROR);
            this.setErrorMsg(e.toString());
        }
    }
}
