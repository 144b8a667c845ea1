package com.ixvano.android.library.aplbasepush.connection;

/**
 * 受信可否設定取得API用Response
 */

public class InquiryPermissionResponse extends BaseResponse {

    /** グループID */
    public String data_id;

    /** 受信可否*/
    public String permission_flag;
}
