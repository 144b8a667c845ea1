/*
 * Stores OCSP check results as empty files in one cache folder. All the data is held in the file
 * name "key_status_thisUpdate_nextUpdate.ocsp", with times in epoch milliseconds. The key joins
 * the hex SHA-256 of the certificate issuer's name with the hex serial number. createCache removes
 * any file for the same key, creates the new one and then trims the folder. verifyCertFromCache
 * finds the file for a key, keeps only the one with the latest nextUpdate, and returns its status
 * while the current time lies inside its window. init must supply the folder first, and the steps
 * that change files run under one static lock.
 */
package com.ixvano.android.ocsplib;

import com.ixvano.android.library.aplbasepush.util.LogUtil;

import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * キャッシュ機能を提供するユーティリティクラスです。<br>
 *
 */

class CacheUtil {

	/** 不正状態 */
	static final int CACHE_STATUS_REVOKED = 1;
	/** 正常状態(キャッシュ時のみ使用します) */
	static final int CACHE_STATUS_GOOD = 0;
	/** 状態不明(キャッシュ有効期限切れとバージョン変更時のみ使用します) */
	static final int CACHE_STATUS_NONE = 2;

	/** キャッシュファイル名の区切り文字 */
	private static final String CACHE_INFO_DELIMITER = "_";

	/** キャッシュファイル名の分割処理で使用する正規表現オブジェクト */
	private static final String CACHE_INFO_SPLITTER_REGEX = "[\\._]";

	/** キャッシュファイル名の分割時、状態種別値格納位置 */
	private static final int CACHE_INFO_POSITION_STATUS = 2;

	/** キャッシュファイル名の分割時、有効期限(開始)格納位置 */
	private static final int CACHE_INFO_POSITION_THIS_UPDATE = 3;

	/** キャッシュファイル名の分割時、有効期限(終了)格納位置 */
	private static final int CACHE_INFO_POSITION_NEXT_UPDATE = 4;

	/** キャッシュファイル名拡張子 */
	private static final String CACHE_FILE_EXTENSION = ".ocsp";

	/** キャッシュファイル出力フォルダパス */
	private static File sCacheDir = null;

	/** 排他制御オブジェクト(キャッシュファイル操作用) */
	private static final Object sLockFileAccess = new Object();

	/** キャッシュファイル数削減、基準値 */
	private static final int CACHE_CLEANUP_THRESHOLD = 100;

	/** キャッシュファイル数削減、削減個数 */
	private static final int CACHE_CLEANUP_COUNT = 50;

	/** キャッシュファイル名ファイルフィルター */
	private static final FilenameFilter FILENAME_FILTER_ALL = new FilenameFilter() {
		// Accepts every cache file whatever its key, for clearing all entries and for counting
		// files in shrinkCache.
		public boolean accept(File dir, String filename) {
			// アクセプト判定(".ocsp"終わりであればアクセプト)
			return filename.endsWith(CACHE_FILE_EXTENSION);
		}
	};

	/** キャッシュファイル最大有効期限 */
	private static final int MAX_CACHE_EXPIRE_PERIOD = 604800000; // one week

	/**
	 * 初期設定(キャッシュフォルダ設定)<br>
	 *
	 * @param cacheDir
	 *            キャッシュフォルダ
	 */
	static void init(File cacheDir) {

		// キャッシュフォルダを設定
		sCacheDir = cacheDir;
	}

	/**
	 * キャッシュ機能が有効かを返します。
	 *
	 * @return 初期化済みならtrue,未初期化ならfalse
	 */
	static boolean isInitialized() {
		// 初期化済みの場合、かつ、キャッシュフォルダが存在すれば、ＯＫ
		File cacheDir = sCacheDir;
		// Returns false before init or once the folder no longer exists. deleteCache and
		// shrinkCache dereference sCacheDir without this check.
		return cacheDir != null && cacheDir.exists();
	}

	/**
	 * キャッシュキー作成
	 *
	 * @param cert
	 *            証明書
	 * @return キャッシュキー
	 */
	static String generateCacheKey(X509Certificate cert) {

		// Stays null if SHA-256 or UTF-8 is unavailable, and createCache then writes nothing for a
		// null key.
		String cacheKey = null;

		// The key is the 64-hex-character SHA-256 of the issuer's RFC 2253 name, then "_", then
		// the serial in lower-case hex. For example, serial 4095 gives "<hash>_fff". Neither part
		// contains "_" or ".", and CacheInfo depends on that when it splits names.
		try {

			// SHA-256 メッセージダイジェスト取得
			MessageDigest md = MessageDigest
					.getInstance("SHA-256");

			// 証明書からIssuer取得
			String issuerName = cert.getIssuerX500Principal().getName();

			// IssuerをUTF-8のバイト列に変換
			byte[] byteIssuerDistinguishName = issuerName.getBytes("UTF-8");

			// Issuer(パラメータ)に対しSHAメッセージダイジェストを更新
			md.update(byteIssuerDistinguishName);

			// Issuer(SHA-256 Converted)取得
			byte[] byteResult = md.digest();

			// Issuer(SHA-256 Converted) → String
			String strResult = Hex.toHexString(byteResult);

			// 証明書からSerialNo取得
			BigInteger serialNumber = cert.getSerialNumber();

			// SerialNo → String
			String serial = serialNumber.toString(16);

			// ハッシュ_シリアルの形で結合する。
			cacheKey = strResult + CACHE_INFO_DELIMITER + serial;
			LogUtil.d("CacheKey : " + strResult + CACHE_INFO_DELIMITER
					+ serial);
		} catch (NoSuchAlgorithmException ex) {
			LogUtil.d("Internal error : " + "SHA-256"
					+ " algorithm not found. " + ex.getMessage());

		} catch (UnsupportedEncodingException ex) {
			LogUtil.d("Internal error : Failed  to "
					+ "UTF-8" + " encoded. " + ex.getMessage());
		}

		return cacheKey;
	}

	/**
	 * キャッシュ状態確認
	 * <p>
	 * 指定したキャッシュキーからキャッシュファイル名を特定し、ファイル名から有効期限と状態種別値を取得して返す。
	 * キャッシュファイルが複数検出された場合は、有効期限(終了)が最も遅い一つを残して他を削除した後に、残りのキャッシュファイル情報を返す。
	 * キャッシュファイル検出に失敗した場合は「キャッシュ未検出」値を返す。
	 *
	 * @param cacheKey
	 *            キャッシュキー
	 * @return キャッシュ状態種別値(失敗した場合はキャッシュ未検出値)
	 */
	static int verifyCertFromCache(String cacheKey) {

		// The lock covers lookup, duplicate removal and expiry deletion, so a concurrent
		// createCache cannot add or delete files for the key in between.
		synchronized (sLockFileAccess) {

			File cache = getCacheFile(cacheKey);
			// CACHE_STATUS_NONE is returned both when no file exists and when the file found has
			// expired.
			int result = CACHE_STATUS_NONE;

			if (cache != null) {
				// A name that matches the key prefix but lacks numeric fields makes CacheInfo
				// throw here.
				LogUtil.d("Cache found. " + cache.getName());

				// キャッシュ情報インスタンス生成
				CacheInfo info = new CacheInfo(cache.getName());

				// 現在時刻
				long now = System.currentTimeMillis();

				// 有効期限(開始)より後、かつ、有効期限(終了)より前に現在時刻があるかチェック
				if (info.getThisUpdate() < now && now < info.getNextUpdate()) {

					// キャッシュ使用による更新日時変更
					cache.setLastModified(now);
					// Both bounds are strict: a file with thisUpdate 1000 and nextUpdate 2000 is
					// used only when now is 1001 to 1999. Setting lastModified just before this
					// marks the file as recently used, so shrinkCache keeps it.
					result = info.getStatus();
					LogUtil.d("Cache is valid. status : " + result);
				} else {
					LogUtil.d("Cache is expired. (delete) "
							+ cache.getName());

					// 有効期限切れのキャッシュを削除
					cache.delete();
				}
			} else {
				LogUtil.d("No cache found.");
			}
			return result;
		}
	}

	/**
	 * キャッシュ状態保存
	 * <p>
	 * OCSP状態をキャッシュに保存する。 キャッシュのファイル名は「キャッシュキー_状態種別値_有効期限(開始)_有効期限(終了).ocsp」の形式。
	 * キャッシュ作成に失敗した場合、メッセージを書き出す。
	 * 作成後、キャッシュファイル数が閾値を超えている場合は、削除処理を行う。
	 *
	 * @param cacheKey
	 *            キャッシュキー値
	 * @param status
	 *            状態種別値
	 * @param thisUpdate
	 *            ある時点
	 * @param nextUpdate
	 *            次の更新日
	 */
	static void createCache(String cacheKey, int status, Date thisUpdate,
			Date nextUpdate) {

		// キャッシュキーがnullなら処理なし
		if (cacheKey == null) {
			// A null key comes from a failed generateCacheKey.
			LogUtil.d("Cachekey is null. No cache file created.");
			return;
		}

		// 現在時刻
		long now = System.currentTimeMillis();

		// 有効期間でなければ処理しない
		if (now < thisUpdate.getTime()
				|| (nextUpdate != null && now > nextUpdate.getTime())) {

			// 有効期間ではない
			LogUtil.d("Current time is out of range of"
					+ " validation period. No cache file created.");
			// Rejects results whose thisUpdate is still in the future or whose nextUpdate has
			// already passed. A null thisUpdate would throw here.
			return;
		}

		// 次回更新日が未設定の場合、キャッシュファイルを作成しない。
		if (nextUpdate == null) {
			LogUtil.d("nextUpdate not set. No cache file created.");
			// Reached with a null nextUpdate, because the check above lets that through, and no
			// end time could then go into the name.
			return;
		}

		// 最大の有効期限(現在時刻+１週間)
		long maxExpire = now + MAX_CACHE_EXPIRE_PERIOD;

		// キャッシュファイル名を作成(キャッシュキー_状態種別値_有効期限(開始日)_有効期限(終了日).拡張子)
		StringBuilder fileName = new StringBuilder();
		// Example: key "<hash>_1f", status 0, thisUpdate 1000 and a nextUpdate ten days ahead give
		// "<hash>_1f_0_1000_<now+604800000>.ocsp". The end time is capped at one week (7 ×
		// 86,400,000 ms) from now.
		fileName.append(cacheKey);
		fileName.append(CACHE_INFO_DELIMITER);
		fileName.append(String.valueOf(status));
		fileName.append(CACHE_INFO_DELIMITER);
		fileName.append(String.valueOf(thisUpdate.getTime()));
		fileName.append(CACHE_INFO_DELIMITER);

		if (maxExpire < nextUpdate.getTime()) {
			fileName.append(String.valueOf(maxExpire));
		} else {
			fileName.append(String.valueOf(nextUpdate.getTime()));
		}

		fileName.append(CACHE_FILE_EXTENSION);

		LogUtil.d("Cache file name : " + fileName.toString());

		synchronized (sLockFileAccess) {

			// 同一キーのキャッシュファイルを削除する
			deleteCacheByKey(cacheKey);

			// If creation fails, caching is simply skipped, and the key's earlier entries are
			// already gone.
			try {

				// キャッシュファイル生成(0Byte)
				new File(sCacheDir.getPath() + "/" + fileName).createNewFile();
				LogUtil.d("Cache file created. " + fileName);
			} catch (IOException ex) {

				// キャッシュ作成失敗

				LogUtil.d("Failed to create cache file. " + ex.getMessage());
			} catch (NullPointerException ex) {

				// キャッシュ作成失敗

				LogUtil.d("Failed to create cache file. " + ex.getMessage());
			}

			// キャッシュ削除
			shrinkCache();
		}
	}

	/**
	 * キャッシュファイルを返す
	 * <p>
	 * 指定したキャッシュキーからキャッシュファイル名を特定して返す。 キャッシュファイル検出に失敗した場合はnullを返す。
	 * キャッシュファイル検出が複数の場合は、有効期限(終了)が最も遅い一つを残して他を削除し、残したファイルを返す
	 *
	 * @param cacheKey
	 *            キャッシュキー
	 * @return キャッシュファイル(取得失敗の場合はnull)
	 */
	private static File getCacheFile(String cacheKey) {

		File cache = null;

		File[] cacheFiles = getCacheFilesByKey(cacheKey);
		// listFiles returns null when the folder is missing or unreadable, which is different from
		// an empty array.
		if (cacheFiles == null) {
			LogUtil.d("Failed to get cache file. Please initialize "
					+ "library again.");
			cache = null;
		} else if (cacheFiles.length == 0) {
			cache = null;
		} else if (cacheFiles.length == 1) {
			cache = cacheFiles[0];
		} else {
			// キャッシュファイルが複数検出された場合。
			LogUtil.d("Deprecate cache files found.");

			// 有効期限(終了)の遅い順に並び替え
			List<File> files = Arrays.asList(cacheFiles);
			// Sorting the Arrays.asList view sorts the array in place, latest nextUpdate first, so
			// index 0 survives. For end times 2000, 3000 and 2500, only the 3000 file is kept.
			Collections.sort(files, new LongestLimitFileComparator());

			for (int i = 1; i < files.size(); i++) {
				LogUtil.d("Delete old cache. " + files.get(i).getName());
				files.get(i).delete();
			}

			cache = files.get(0);
		}

		return cache;
	}

	/**
	 * キャッシュ削除(全件)
	 */
	static void deleteCache() {

		// sCacheDir must already be set by init. Files that do not end in ".ocsp" are left in
		// place.
		synchronized (sLockFileAccess) {

			// キャッシュファイル取得
			File[] files = sCacheDir.listFiles(FILENAME_FILTER_ALL);

			// キャッシュファイルが存在すれば、削除する（複数ある場合があるので、全て）。
			if (files != null) {
				for (File file : files) {
					LogUtil.d("Delete cache file. " + file.getName());
					file.delete();
				}
			}

		}

	}

	/**
	 * キャッシュ削除(キー指定)
	 *
	 * @param cacheKey
	 *            キャッシュキー
	 */
	private static void deleteCacheByKey(String cacheKey) {

		// Called only from createCache while it holds sLockFileAccess.
		File[] cacheFiles = getCacheFilesByKey(cacheKey);

		// キャッシュファイルが存在すれば、それは削除
		if (cacheFiles != null) {
			for (File cacheFile : cacheFiles) {
				LogUtil.d("Delete cache file. " + cacheFile.getName());
				cacheFile.delete();
			}
		}
	}

	/**
	 * キャッシュ削減処理
	 * <p>
	 * キャッシュファイル数が0〜100までの場合は削減処理は行わず終了する。 キャッシュファイル数が101以上の場合、更新日時の新しい順に50件を残して削除する。
	 */
	private static void shrinkCache() {
		// Runs inside createCache's lock, right after the new file is created, so the new file
		// counts toward the threshold.
		File[] files = sCacheDir.listFiles(FILENAME_FILTER_ALL);

		// キャッシュファイルが存在しない場合処理なし
		if (files == null) {
			return;
		}

		// Only a count above 100 starts trimming, and it then cuts down to 50. With 101 files, the
		// 51 least recently modified are deleted.
		if (files.length > CACHE_CLEANUP_THRESHOLD) {
			LogUtil.d("The number of cache files exceeded a threshold.");

			// 更新日時の新しい順に並び替えて、残す件数以降を削除
			List<File> list = Arrays.asList(files);

			Collections.sort(list, new NewerFileComparator());

			for (int i = CACHE_CLEANUP_COUNT; i < list.size(); i++) {
				LogUtil.d("Delete cache file. " + list.get(i).getName());
				list.get(i).delete();
			}
		}
	}

	/**
	 * キャッシュファイルをキー指定で取得
	 * <p>
	 * 指定されたキー名と区切り文字を先頭に含むキャッシュファイル名を全て取得する。
	 *
	 * @param key
	 *            キー値
	 * @return キャッシュファイル全件配列
	 */
	private static File[] getCacheFilesByKey(String key) {

		final String cacheKey = key;

		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				// Appending the delimiter stops a key from matching a longer one: "<hash>_1f"
				// matches "<hash>_1f_0_..." but not "<hash>_1f0_...".
				return filename.startsWith(cacheKey + CACHE_INFO_DELIMITER);
			}
		};

		// キーにマッチするファイルを取得
		return sCacheDir.listFiles(filter);
	}

	/**
	 * キャッシュファイル名属性保持クラス
	 */
	private static class CacheInfo {

		/** 状態種別値 */
		private final int status;

		/** ある時点 */
		private final long thisUpdate;

		/** 次の更新日 */
		private final long nextUpdate;

		/**
		 * コンストラクタ
		 * <p>
		 * 指定されたファイル名からキャッシュ状態種別値、前回および次の更新日の取得し、保持する。
		 *
		 * @param fileName
		 *            解析対象となるファイル名
		 */
		public CacheInfo(String fileName) {
			// Splits on both "_" and ".", so "<hash>_1f_0_1000_2000.ocsp" gives hash, serial, "0",
			// "1000", "2000" and "ocsp" at indices 0 to 5. A name with too few parts or a
			// non-numeric field throws.
			String[] info = fileName.split(CACHE_INFO_SPLITTER_REGEX);
			this.status = Integer.parseInt(info[CACHE_INFO_POSITION_STATUS]);
			this.thisUpdate = Long
					.parseLong(info[CACHE_INFO_POSITION_THIS_UPDATE]);
			this.nextUpdate = Long
					.parseLong(info[CACHE_INFO_POSITION_NEXT_UPDATE]);
		}

		/**
		 * 状態種別値を返す
		 *
		 * @return 状態種別値
		 */
		public int getStatus() {
			return this.status;
		}

		/**
		 * 前回更新日を返す
		 *
		 * @return 前回更新日
		 */
		public long getThisUpdate() {
			return this.thisUpdate;
		}

		/**
		 * 次の更新日を返す
		 *
		 * @return 次の更新日
		 */
		public long getNextUpdate() {
			return this.nextUpdate;
		}
	}

	/**
	 * 有効期限(終了)に関するファイル比較定義 Comparatorクラス
	 *
	 * ファイル名に有効期限を含むキャッシュファイルを比較する。
	 */
	private static class LongestLimitFileComparator implements
			Comparator<File>, Serializable {

		/**
		 * 有効期限(終了)の遅い順にソートする
		 *
		 * @param file1
		 *            キャッシュファイル
		 * @param file2
		 *            キャッシュファイル
		 * @return 第一引数の有効期限(終了)が後なら負値、同じなら0、前なら正値。いずれかがnullなら0
		 */
		public int compare(File file1, File file2) {

			// Null files compare as equal.
			if (file1 == null || file2 == null) {
				return 0;
			} else {

				// 有効期限(終了日)を取得する
				CacheInfo cacheFile1 = new CacheInfo(file1.getName());
				CacheInfo cacheFile2 = new CacheInfo(file2.getName());

				// Takes the sign of the long difference instead of casting it, since a cast could
				// overflow int. A later end time in file2 gives a positive result and sorts file2
				// first.
				return (int) Math.signum(cacheFile2.getNextUpdate()
						- cacheFile1.getNextUpdate());
			}
		}
	}

	/**
	 * 最終更新日時に関するファイル比較定義 Comparatorクラス
	 *
	 * ファイルを更新日時の新しい順にソートする。
	 *
	 */
	private static class NewerFileComparator implements Comparator<File>,
			Serializable {

		/**
		 * ファイルの更新日時の新しい順にソートする
		 *
		 * @param file1
		 *            キャッシュファイル
		 * @param file2
		 *            キャッシュファイル
		 * @return 第一引数の最終更新日時が後なら負値、同じなら0、前なら正値。いずれかがnullなら0
		 */
		public int compare(File file1, File file2) {
			// As in LongestLimitFileComparator, only the sign of the long difference is used, so
			// large time gaps cannot overflow int. Newer files sort first.
			if (file1 == null || file2 == null) {
				return 0;
			} else {

				// ファイル1とファイル2の最終更新日時の差の符号を返す
				return (int) Math.signum(file2.lastModified()
						- file1.lastModified());
			}
		}
	}
}
