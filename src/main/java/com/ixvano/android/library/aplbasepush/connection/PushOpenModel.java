/*
 * Builds and reads the call that reports one push message's receive and open times for a device.
 * Callers set the identifiers and the two time strings, createRequestParams serialises them into
 * JSON, and createUrl returns the one fixed endpoint. The reply is read only for result:
 * parseResponseData fills a PushOpenResponse, which adds nothing to BaseResponse, and derives the
 * error code from that result. Callers read the outcome through getPushOpenResponse and the error
 * accessors, since nothing is thrown.
 */
package com.ixvano.android.library.aplbasepush.connection;

import android.text.TextUtils;

import com.ixvano.android.library.aplbasepush.APLBaseDefine;
import com.ixvano.android.library.aplbasepush.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プッシュ開封管理API用Model
 */

public class PushOpenModel extends BaseModel {

    /**プッシュ開封管理URL（サービス環境）*/
    private final static String PUSH_OPEN_URL = "https://service.example/apl-push/3/1.0/regist_opening_result";

    /**サービス識別子*/
    private String service_id = "";

    /**プラットフォーム種別*/
    private String platform = "";

    /**アプリパッケージ名*/
    private String package_name = "";

    /**メッセージID */
    private String xAPL_msg_id = "";

    /**グループID*/
    private String data_id = "";

    /**デバイス識別子*/
    private String registration_id = "";

    /**プッシュ通知受信日時*/
    private String notified_time = "";

    /**プッシュ通知開封日時*/
    private String opened_time = "";

    /** エラーコード*/
    private String errorCode = "";

    /** エラーコードMsg*/
    private String errorMsg  = "";

    /**
     * サービス識別子
     * @param accessToken サービス識別子
     */
    public void setServiceId(String serviceId) {
        this.service_id = serviceId;
    }

    /**
     * プラットフォーム種別
     * @param platform プラットフォーム種別
     */
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * アプリパッケージ名
     * @param packageName アプリパッケージ名
     */
    public void setPackageName(String packageName) {
        this.package_name = packageName;
    }

    /**
     * グループID
     * @param dataId グループID
     */
    public void setDataId(String dataId) {
        this.data_id = dataId;
    }

    /**
     * デバイス識別子
     * @param registrationId デバイス識別子
     */
    public void setRegistrationId(String registrationId) {
        this.registration_id = registrationId;
    }

    /**
     * メッセージID
     * @param xAPLMSGID メッセージID
     */
    public void setMessageId(String messageId) {
        this.xAPL_msg_id = messageId;
    }

    /**
     * プッシュ通知受信日時
     * @param notifiedTime プッシュ通知受信日時
     */
    public void setNotifiedTime(String notifiedTime) {
        this.notified_time = notifiedTime;
    }

    /**
     * プッシュ通知開封日時
     * @param openedTime プッシュ通知開封日時
     */
    public void setOpenedTime(String openedTime) {
        this.opened_time = openedTime;
    }

    /**
     * JSON文字列を生成する
     *
     * @return リクエストBody
     */
    @Override
    protected String createRequestParams() {
        try {
            // Step1. 各情報をJSON文字列に作成する
            JSONObject postParam = new JSONObject();

            // service_id, package_name, xAPL_msg_id and registration_id are always sent, as empty
            // strings when their setters were never called. platform is always the literal 02.
            postParam.put("service_id", service_id);
            postParam.put("platform", "02");
            postParam.put("package_name", package_name);
            postParam.put("xAPL_msg_id", xAPL_msg_id);
            // data_id is optional: when empty, the key is left out of the body entirely.
            if(!TextUtils.isEmpty(data_id))
                postParam.put("data_id", data_id);

            postParam.put("registration_id", registration_id);

            // The two time strings are passed through with no format check, and each is left out
            // when empty, so a report can carry either, both or neither.
            if(!TextUtils.isEmpty(notified_time))
                postParam.put("notified_time", notified_time);
            if(!TextUtils.isEmpty(opened_time))
                postParam.put("opened_time", opened_time);

            return postParam.toString();
        } catch (JSONException e) {
            // A builder failure is logged, then the internal error code and message are set, and
            // the null return signals that no body exists.
            LogUtil.e(e.getMessage(), e);

            this.setErrorCode(APLBaseDefine.LIB_INTERNAL_ERROR);
            this.setErrorMsg(e.toString());
        }
        return null;
    }

    /**
     * エラーコードセットする
     * @param code エラーコード
     */
    @Override
    public void setErrorCode(String code) {
        this.errorCode = code;
    }

    /**
     * エラーコードを取得する
     * @return エラーコード
     */
    @Override
    public String getErrorCode() {
        return this.errorCode;
    }

    /**
     * エラーMSGセットする
     * @param msg エラー内容
     */
    @Override
    public void setErrorMsg(String msg) {
        this.errorMsg = msg;
    }

    /**
     * エラーMSGを取得する
     * @return エラー内容
     */
    @Override
    public String getErrorMsg() {
        return this.errorMsg;
    }

    /**
     * プッシュ開封管理URL呼び出しの戻る値を解析
     * @param replyStr : プッシュ開封管理URL呼び出し時のサーバレスポンス
     */
    @Override
    protected void parseResponseData(String replyStr) {
        // A null reply clears response and leaves the error code and message as they were. An
        // empty string still reaches the parser and ends in the catch below.
        if(replyStr == null) {
            response = null;
            return;
        }

        try {
            JSONObject reply = new JSONObject(replyStr);
            // The response is stored before validation, so getPushOpenResponse returns it even
            // when result turns out missing.
            response = new PushOpenResponse();

            if (reply.has("result"))
                response.result = reply.getString("result");

            // A missing or empty result marks the reply as malformed.
            if (TextUtils.isEmpty(response.result)) {
                this.setErrorCode(APLBaseDefine.LIB_RESPONSE_ERROR);
                return;
            }

            // Only these two result values are treated as server errors. For example, result
            // 999999999 gives SRV_ERR999999999, while result 123 gives SUCCESS123.
            if (response.result.equals("999999999") || response.result.equals("100000000")) {
                this.setErrorCode(SRV_ERR + response.result);
            } else {
                this.setErrorCode(SUCCESS + response.result);
            }
            LogUtil.d("reply error code:" + this.getErrorCode());
        } catch (JSONException e) {
            // Invalid reply JSON sets the response error code and the exception text, without
            // logging it.
            this.setErrorCode(APLBaseDefine.LIB_RESPONSE_ERROR);
            this.setErrorMsg(e.toString());
        }
    }

    /**
     * プッシュ開封管理URL呼び出しの戻る値を取得
     * @return PushOpenResponse プッシュ開封管理URL呼び出しの戻る値
     */
    public PushOpenResponse getPushOpenResponse() {
        // Returns null when no reply was parsed or when response holds the plain BaseResponse from
        // error parsing. Otherwise result is the only field worth reading.
        if (response instanceof PushOpenResponse) {
            return (PushOpenResponse)response;
        } else {
            return null;
        }
    }

    /**
     * プッシュ開封管理URL取得
     * @return プッシュ開封管理URL
     */
    @Override
    protected String createUrl() {
        // The endpoint is a single constant; there is no choice like the one PushKeyModel makes in
        // its constructor.
        return PUSH_OPEN_URL;
    }

}
