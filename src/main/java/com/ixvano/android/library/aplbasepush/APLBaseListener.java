package com.ixvano.android.library.aplbasepush;

/**
 * After a request, callbacks run on the main thread. When a check fails before sending, they run
 * synchronously on the caller's thread. Success codes come with a null message.
 */
public interface APLBaseListener {
	/**
	 * 許諾通知の通知先<br>
	 * 
	 * @param errorCode<br>
	 *           悪いときのエラーコード<br>
	 *           正常時："SUCCESS000000000"など<br>
	 * @param message<br>
	 *           エラーコードに対応した表示用文言<br>
	 * @param permission<br>
	 *           同意フラグ<br>
	 *           [APLBaseライブラリ]レスポンス内容をもとに同意フラグ設定（以下参照）<br>
	 *           同意時：true<br>
	 *           不同意時：false<br>
	 */
	void onRegisterPermissionFlag(String errorCode, String message, boolean permission);

	/**
	 * 通知詳細表示通知の通知先<br>
	 * 
	 * @param errorCode<br>
	 *           悪いときのエラーコード<br>
	 *           正常時："SUCCESS000000000"など<br>
	 * @param message<br>
	 *           エラーコードに対応した表示用文言<br>
	 */
	void onOpenNotification(String errorCode, String message);

	/**
	 * 許諾状態確認の通知先<br>
	 * 
	 * @param errorCode<br>
	 *           悪いときのエラーコード<br>
	 *           正常時："SUCCESS000000000"など<br>
	 * @param message<br>
	 *           エラーコードに対応した表示用文言<br>
	 * @param permission<br>
	 *           同意フラグ<br>
	 *           同意時：true<br>
	 *           それ以外：false<br>
	 */
	void onInquiryPermissionFlag(String errorCode, String message, boolean permission);
}
