package com.ixvano.android.library.aplbasepush.connection;

import org.json.JSONArray;

/**
 * サーバーからレスポンスの基本クラス
 */

public class BaseResponse {

    /** 結果コード */
    public String result;

    /** サーバーに発生したエラーコード（システムエラー） */
    public String systemErrorCodeX21;

    /** サーバーに発生したエラーコード（システムエラー） */
    public String systemErrorCodeXFW;

    /** エラーレベル */
    public String errorLevel;

    /** サーバーに発生したエラーコード（ビジネスエラー） */
    public String businessErrorInfo;


    /** エラーコード */
    public String responseErrorCode;

    /** サーバーに発生したエラーメッセージ */
    public JSONArray embeddedString;
}
