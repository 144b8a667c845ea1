package com.ixvano.android.library.aplbasepush.connection;

/**
 * プッシュ鍵登録API用Response
 */

public class PushKeyResponse extends BaseResponse {

    /** グループID */
    public String data_id;

    /** デバイス識別子 */
    public String registration_id;

    /** 受信可否 */
    public String permission_flag;

}
