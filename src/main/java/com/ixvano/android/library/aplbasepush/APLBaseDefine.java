/*
 * Holds the result codes that APLBase passes to the listener and uses to choose messages:
 * 16-character strings prefixed "SUCCESS", "SRV_ERR" or "LIB_ERR". It also holds the integer
 * permission states that are stored and sent to the server.
 */
package com.ixvano.android.library.aplbasepush;

public class APLBaseDefine {

	// 【成功時】
	public static final String SUCCESS_NEW = "SUCCESS000000000";// 新規レコードが作成されている場合
	public static final String SUCCESS_UPDATE = "SUCCESS000000001";// 既存レコードが更新されている場合
	public static final String SUCCESS_CHANGE = "SUCCESS000000002";// 既存レコードのデータIDが変更されている場合
	public static final String SUCCESS_REGISTERED = "SUCCESS000000003";// 既存レコードと同じパラメータで処理実行した場合
	/**
	 * Shares its value with ERR_NO_DATA, so comparing against either name matches the same code;
	 * createMessage treats it as a server error, and the data ID is cleared.
	 */
	public static final String SUCCESS_NO_DATA = "SRV_ERR999999999";// 指定したキー情報に紐づくレコードが存在しない場合
	/**
	 * Shares its value with ERR_NO_PERMISSION, so createMessage maps it to the not-yet-set
	 * message.
	 */
	public static final String SUCCESS_NO_PERMISSION = "SRV_ERR100000000";// 指定したキー情報に紐づく許諾情報が未設定の場合

	// 【共通エラー】
	public static final String SRV_PARAM_ERROR = "SRV_ERRRA0400001";// 入力項目に必須の項目が設定されていない場合
	public static final String SRV_PATTERN_ERROR = "SRV_ERRRA0400003";// 入力項目の組み合わせがおかしい場合
	public static final String ERR_NO_PERMISSION = "SRV_ERR100000000";// 許諾未設定の場合
	public static final String ERR_NO_DATA = "SRV_ERR999999999";// データが存在しない場合
	public static final String LIB_INTERNAL_ERROR = "LIB_ERR999999999";//ライブラリの内部エラー発生時
	public static final String LIB_CONNECTION_ERROR = "LIB_ERR800000001";//サーバ通信に失敗した場合
	public static final String LIB_CONNECTION_TIMEOUT = "LIB_ERR800000002";//サーバ通信のタイムアウトが発生した場合
	public static final String LIB_SSL_ERROR = "LIB_ERR800000003";//SSL通信のエラーが発生した場合
	public static final String LIB_PARAM_LACK_ERROR = "LIB_ERR000000001";//必要な情報が不足している場合
	public static final String LIB_RESPONSE_ERROR = "LIB_ERR800000004";//サーバレスポンスが不正の場合

	// 【許諾状態】
	public static final int PERMISSION_FLAG_AGREED = 1;// 許諾
	/**
	 * Sent to the server as "0" and stored as 0 after a matching registration response.
	 */
	public static final int PERMISSION_FLAG_DISAGREED = 0;// 未許諾
	/**
	 * Returned by getPermissionFlag when the context is null or no flag has been stored yet.
	 */
	public static final int PERMISSION_FLAG_NO_DATA = 2;// 取得できない
	public static final int OCSP_DO_NOT_USE = -9999;
}
