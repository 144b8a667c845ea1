/*
 * Builds and reads the call that asks the server for a device's permission_flag and data_id.
 * Callers fill the identifiers through the setters. createRequestParams then turns them into a
 * JSON body, and createUrl returns the one fixed endpoint. parseResponseData later turns the reply
 * into an InquiryPermissionResponse in the inherited response field plus an error code, which
 * getInquiryPermissionResponse and getErrorCode expose. Failures are reported through the error
 * code and message, never thrown.
 */
package com.ixvano.android.library.aplbasepush.connection;

import android.text.TextUtils;

import com.ixvano.android.library.aplbasepush.APLBaseDefine;
import com.ixvano.android.library.aplbasepush.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 受信可否設定取得API用Model
 */

public class InquiryPermissionModel extends BaseModel {

    /**
     * 受信可否設定取得URL（サービス環境）
     */
    private final static String INQUIRY_PERMISSION_URL = "https://service.example/apl-push/2/1.0/get_concent_info";
    /**サービス識別子*/
    private String service_id = "";

    /**プラットフォーム種別*/
    private String platform = "";

    /**アプリパッケージ名*/
    private String package_name = "";

    /**グループID*/
    private String data_id = "";

    /**デバイス識別子*/
    private String registration_id = "";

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
     * JSON文字列を生成する
     *
     * @return リクエストBody
     */
    @Override
    protected String createRequestParams() {
        try {
            // Step1. 各情報をJSON文字列に作成する
            JSONObject postParam = new JSONObject();
            // service_id, package_name and registration_id are always sent, as empty strings if
            // their setters were never called. platform is always the literal 02.
            postParam.put("service_id", service_id);
            postParam.put("platform", "02");
            postParam.put("package_name", package_name);
            // data_id is sent only when non-empty, so an unset group leaves the key out of the
            // body entirely.
            if(!TextUtils.isEmpty(data_id))
                postParam.put("data_id", data_id);
            postParam.put("registration_id", registration_id);

            return postParam.toString();
        } catch (JSONException e) {
            // On failure the error code and message are set and null is returned instead of a
            // body, so callers must check for null before sending.
            this.setErrorCode(APLBaseDefine.LIB_INTERNAL_ERROR);
            this.setErrorMsg(e.toString());
        }
        return null;
    }

    /**
     * 受信可否設定取得URL呼び出しの戻る値を解析
     * @param replyStr : 受信可否設定取得URL呼び出し時のサーバレスポンス
     */
    @Override
    protected void parseResponseData(String replyStr) {
        // A null reply clears response and leaves the error code and message unchanged. An empty
        // string is not caught here; it fails in the JSONObject constructor and gets the response
        // error code.
        if(replyStr == null) {
            response = null;
            return;
        }

        try {
            JSONObject reply = new JSONObject(replyStr);
            // The response object is stored before validation, so even a reply rejected below is
            // visible through getInquiryPermissionResponse.
            response = new InquiryPermissionResponse();

            if (reply.has("result"))
                response.result = reply.getString("result");

            // A missing or empty result counts as a malformed reply, and data_id and
            // permission_flag are then not read at all.
            if (TextUtils.isEmpty(response.result)) {
                this.setErrorCode(APLBaseDefine.LIB_RESPONSE_ERROR);
                return;
            }

            if (reply.has("data_id"))
                ((InquiryPermissionResponse)response).data_id = reply.getString("data_id");

            if (reply.has("permission_flag"))
                ((InquiryPermissionResponse)response).permission_flag = reply.getString("permission_flag");

            // Only these two result values count as server errors; any other non-empty result is a
            // success. For example, result 123 gives SUCCESS123, while result 999999999 gives
            // SRV_ERR999999999.
            if (response.result.equals("999999999") || response.result.equals("100000000")) {
                this.setErrorCode(SRV_ERR + response.result);
            } else {
                this.setErrorCode(SUCCESS + response.result);
            }
            LogUtil.d("reply error code:" + this.getErrorCode());
        } catch (JSONException e) {
            // Invalid reply JSON maps to the response error code, not to the internal code used
            // when building the request.
            this.setErrorCode(APLBaseDefine.LIB_RESPONSE_ERROR);
            this.setErrorMsg(e.toString());
        }
    }

    /**
     * 受信可否設定取得URL呼び出しの戻る値を取得
     * @return InquiryPermissionResponse 受信可否設定取得URL呼び出しの戻る値
     */
    public InquiryPermissionResponse getInquiryPermissionResponse() {
        // Returns null both when no reply was parsed and when response holds another type, such as
        // the plain BaseResponse left by parseErrorResponseData.
        if (response instanceof InquiryPermissionResponse) {
            return (InquiryPermissionResponse)response;
        } else {
            return null;
        }
    }

    /**
     * 受信可否設定取得URL取得
     * @return 受信可否設定取得URL
     */
    @Override
    protected String createUrl() {
        return INQUIRY_PERMISSION_URL;
    }

}
