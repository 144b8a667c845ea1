package com.ixvano.android.library.aplbasepush.util;

/**
 * ログクラス
	* v	(VERBOSE)	冗長
	* d	(DEBUG)	デバッグ
	* i	(INFO)	通知
	* w	(WARN)	警告
	* e	(ERROR)	エラー
 */
public class LogUtil {

	/**
	 * Every method body is empty, so nothing is logged, but callers still build their message
	 * strings.
	 */
	public static void v(String logstr) {
	}

	public static void d(String logstr) {
	}

	public static void i(String logstr) {
	}

	public static void w(String logstr) {
	}

	public static void e(String logstr) {
	}

	public static void w(String logstr, Throwable ex) {
	}

	public static void e(String logstr, Throwable ex) {
	}
}
