package com.ixvano.android.library.aplbasepush.connection;

/**
 * プッシュ開封管理API用Response
 */

public class PushOpenResponse extends BaseResponse {
}
