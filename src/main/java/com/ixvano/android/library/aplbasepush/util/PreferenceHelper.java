/*
 * Wraps the app's default SharedPreferences to read and write int and String values and to remove
 * keys. The constructor is private, so instances come only from newInstance.
 */
package com.ixvano.android.library.aplbasepush.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class PreferenceHelper {

	public static final String KEY_APLBASE_DATA_ID = "KEY_APLBASE_DATA_ID";
	public static final String KEY_APLBASE_PERMISSION = "KEY_APLBASE_PERMISSION";

	private final SharedPreferences prefs;
	private final Context context;

	private PreferenceHelper(Context context) {
		// Holds the application context rather than the one passed in, so a long-lived helper does
		// not keep an Activity alive.
		this.context = context.getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * PreferenceHelperクラスを作成します。
	 *
	 * @param context Context
	 * @return PreferenceHelper
	 */
	public static PreferenceHelper newInstance(Context context) {
		return new PreferenceHelper(context);
	}

	public void putInt(String key, int value) {
		LogUtil.d("KEY:" + key + "data" + value);
		// apply() updates the in-memory values at once and writes them to disk in the background,
		// so no write result comes back.
		prefs.edit().putInt(key, value).apply();
	}

	public void putString(String key, String value) {
		LogUtil.d("KEY:" + key + "data" + value);
		prefs.edit().putString(key, value).apply();
	}

	public int getInt(String key, int defaultValue) {
		LogUtil.d("KEY:" + key + "getData" + prefs.getInt(key, defaultValue));
		return prefs.getInt(key, defaultValue);
	}

	public String getString(String key, String defaultValue) {
		LogUtil.d("KEY:" + key + "getData" + prefs.getString(key, defaultValue));
		return prefs.getString(key, defaultValue);
	}

	/**
	 * Sharedpreferencesに保存してあるキーを削除します。
	 *
	 * @param key キー
	 * @return 削除の書き込みに成功した場合はtrue
	 */
	public boolean remove(String key) {
			LogUtil.d("remove KEY:" + key);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(key);
			// Unlike the put methods, commit() writes synchronously and returns false if storing
			// failed.
			return editor.commit();
	}
}
