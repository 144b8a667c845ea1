/*
 * Builds and reads the call that registers a device's push key settings. The constructor picks one
 * of two endpoints, the setters fill the request fields, and createRequestParams serialises them
 * into JSON. parseResponseData then turns the reply into a PushKeyResponse, held in the inherited
 * response field, plus an error code. getPushKeyResponse and the error accessors are how callers
 * read the outcome; nothing is thrown to them.
 */
package com.ixvano.android.library.aplbasepush.connection;

import android.text.TextUtils;

import com.ixvano.android.library.aplbasepush.APLBaseDefine;
import com.ixvano.android.library.aplbasepush.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プッシュ鍵登録API用Model
 */

public class PushKeyModel extends BaseModel {

    /**
     * プッシュ鍵登録URL（コンストラクタで設定）
     */
    private String pushKeyUrl;

    /**サービス識別子*/
    private String service_id = "";

    /**プラットフォーム種別*/
    private String platform = "";

    /** アプリパッケージ名*/
    private String package_name = "";

    /** グループID*/
    private String data_id = "";

    /** デバイス識別子*/
    private String registration_id = "";

    /** 受信可否*/
    private String permission_flag = "";

    /**キャリア情報*/
    private String carrier_info = "";

    /**
     * コンストラクタ
     *
     * @param test 接続先URL切替フラグ
     */
    public PushKeyModel(boolean test) {
        // The endpoint is fixed at construction, so switching between the two endpoints needs a
        // new model instance.
        if (test) {
            pushKeyUrl = "https://staging.example/apl-push/1/1.0/regist_push_key";
        } else {
            pushKeyUrl = "https://service.example/apl-push/1/1.0/regist_push_key";
        }
    }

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
     * 受信可否
     * @param permissionFlag 受信可否
     */
    public void setPermissionFlag(String permissionFlag) {
        this.permission_flag = permissionFlag;
    }

    /**
     * キャリア情報
     * @param carrierInfo キャリア情報
     */
    public void setCarrierInfo(String carrierInfo) {
        this.carrier_info = carrierInfo;
    }

    /** エラーコード*/
    private String errorCode = "";
    /** エラーコードMsg*/
    private String errorMsg  = "";

    @Override
    public void setErrorCode(String code) {
        this.errorCode = code;
    }

    @Override
    public String getErrorCode() {
        return this.errorCode;
    }

    @Override
    public void setErrorMsg(String msg) {
        this.errorMsg = msg;
    }

    @Override
    public String getErrorMsg() {
        return this.errorMsg;
    }

    /**
     * プッシュ鍵登録URL取得
     * @return プッシュ鍵登録URL
     */
    @Override
    protected String createUrl() {
        return pushKeyUrl;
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
            // service_id and package_name are always sent, as empty strings when unset, and
            // platform is always the literal 02. Unlike the inquiry body, registration_id is
            // optional here.
            postParam.put("service_id", service_id);
            postParam.put("platform", "02");
            postParam.put("package_name", package_name);
            // Each optional field is added only when non-empty, so an unset field leaves its key
            // out rather than sending an empty string. For example, setting only registration_id
            // among the optional fields gives a body with four keys.
            if (!TextUtils.isEmpty(data_id))
                postParam.put("data_id", data_id);
            if (!TextUtils.isEmpty(registration_id))
                postParam.put("registration_id", registration_id);
            if (!TextUtils.isEmpty(permission_flag))
                postParam.put("permission_flag", permission_flag);
            if (!TextUtils.isEmpty(carrier_info))
                postParam.put("carrier_info", carrier_info);

            return postParam.toString();
        } catch (JSONException e) {
            // If building fails, the internal error code and the exception text are recorded and
            // the method returns null instead of a body.
            this.setErrorCode(APLBaseDefine.LIB_INTERNAL_ERROR);
            this.setErrorMsg(e.toString());
        }
        return null;
    }

    /**
     * プッシュ鍵登録URL呼び出しの戻る値を解析
     * @param replyStr : プッシュ鍵登録URL呼び出し時のサーバレスポンス
     */
    @Override
    protected void parseResponseData(String replyStr) {
        // A null reply clears response and leaves the error state untouched. An empty string
        // instead fails in the JSONObject constructor below.
        if(replyStr == null) {
            response = null;
            return;
        }

        try {
            JSONObject reply = new JSONObject(replyStr);
            // The response is stored before result is checked, so getPushKeyResponse returns it
            // even when the reply is rejected.
            response = new PushKeyResponse();

            if (reply.has("result"))
                response.result = reply.getString("result");

            // Without a non-empty result the reply is treated as malformed, and none of the
            // optional fields are copied.
            if (TextUtils.isEmpty(response.result)) {
                this.setErrorCode(APLBaseDefine.LIB_RESPONSE_ERROR);
                return;
            }

            // Optional fields are copied only when present, so absent ones stay null in
            // PushKeyResponse.
            if (reply.has("data_id"))
                ((PushKeyResponse) response).data_id = reply.getString("data_id");

            if (reply.has("registration_id"))
                ((PushKeyResponse) response).registration_id = reply.getString("registration_id");

            if (reply.has("permission_flag"))
                ((PushKeyResponse) response).permission_flag = reply.getString("permission_flag");

            // Only these two result values are server errors; every other non-empty result gets
            // the SUCCESS prefix. For example, result 123 gives SUCCESS123, and result 100000000
            // gives SRV_ERR100000000.
            if (response.result.equals("999999999") || response.result.equals("100000000")) {
                this.setErrorCode(SRV_ERR + response.result);
            } else {
                this.setErrorCode(SUCCESS + response.result);
            }
            LogUtil.d("reply error code:" + this.getErrorCode());
        } catch (JSONException e) {
            // This parse failure is logged before the response error code and the exception text
            // are recorded.
            LogUtil.e(e.getMessage(), e);
            this.setErrorCode(APLBaseDefine.LIB_RESPONSE_ERROR);
            this.setErrorMsg(e.toString());
        }
    }

    /**
     * プッシュ鍵登録URL呼び出しの戻る値を取得
     * @return PushKeyResponse プッシュ鍵登録URL呼び出しの戻る値
     */
    public PushKeyResponse getPushKeyResponse() {
        // Returns null when no reply was parsed or when error parsing left a plain BaseResponse in
        // the field.
        if (response instanceof PushKeyResponse) {
            return (PushKeyResponse) response;
        } else {
            return null;
        }
    }

}
