/*
 * Keeps one library-wide instance holding the service ID, registration ID, auth header, listener
 * and OCSP settings, and uses it to send three kinds of server requests: permission registration
 * (PushKeyModel), notification-open reporting (PushOpenModel) and permission inquiry
 * (InquiryPermissionModel). Each public request method first checks connectivity and, when
 * offline, calls the matching listener method at once with LIB_CONNECTION_ERROR. Otherwise it
 * fills a model from the instance fields and the stored data ID and runs it on ConnectionClass, an
 * AsyncTask. Its background step performs the call through ConnectionUtil, and its main-thread
 * step maps the result code to a display message and hands the model to a per-type handler. That
 * handler may update values persisted through PreferenceHelper and then calls the listener.
 * createInstance must succeed before any instance method is usable, and the cookie or token set by
 * a registration call is reused by every later request.
 */
package com.ixvano.android.library.aplbasepush;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixvano.android.library.aplbasepush.connection.BaseModel;
import com.ixvano.android.library.aplbasepush.connection.ConnectionUtil;
import com.ixvano.android.library.aplbasepush.connection.InquiryPermissionModel;
import com.ixvano.android.library.aplbasepush.connection.InquiryPermissionResponse;
import com.ixvano.android.library.aplbasepush.connection.PushKeyModel;
import com.ixvano.android.library.aplbasepush.connection.PushKeyResponse;
import com.ixvano.android.library.aplbasepush.connection.PushOpenModel;
import com.ixvano.android.library.aplbasepush.util.LogUtil;
import com.ixvano.android.library.aplbasepush.util.OcspCheckUtil;
import com.ixvano.android.library.aplbasepush.util.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * PUSH通知共通ライブラリ<br>
 * APLBaseの責務
 * <ul>
 * <li>情報の保持（サービスID、レジストレーションIDなど）
 * <li>HTTPS通信（通信結果をリスナ経由でアプリに通知する）
 * <li>リスナ通知
 * <li>レスポンスデータを解析し、アプリにより分かりやすい情報を作成する(エラーコードに対し文言情報を作って通知する)
 * </ul>
 * 永続化する情報<br>
 * KEY_APLBASE_DATA_ID：データID<br>
 * KEY_APLBASE_PERMISSION：許諾フラグ<br>
 * <br>
 * ※レジストレーションIDは、アプリからセットしてもらった値を内部に保持する
 *
 */
public class APLBase {
	/**
	 * Display texts returned by createMessage and getResponseMessage; the internal-error and
	 * response-error texts get the detail from the model's error message appended directly, with
	 * no separator.
	 */
	private static final String ERROR_MESSAGE_SRV_ERR_OTHER = "サーバエラーが発生しました";
	private static final String ERROR_MESSAGE_NO_SETTING = "許諾状態が未設定です";
	private static final String ERROR_MESSAGE_NO_DATA = "データがありません";
	private static final String ERROR_MESSAGE_LIB_INTERNAL_ERROR = "内部エラーが発生しました。";
	private static final String ERROR_MESSAGE_LIB_RESPONSE_ERROR = "サーバレスポンスが不正です。";
	private static final String ERROR_MESSAGE_LIB_PARAM_LACK_ERROR = "必要な情報が不足しています。";
	private static final String ERROR_MESSAGE_LIB_CONNECTION_ERROR = "通信できません。";
	private static final String ERROR_MESSAGE_LIB_TIMEOUT = "タイムアウトが発生しました。";
	private static final String ERROR_MESSAGE_LIB_SSL_ERROR = "SSL通信のエラーが発生しました。";
	private static final String ERROR_MESSAGE_SRV_PARAM_ERROR = "パラメータ不足：入力項目の必須パラメータが設定されていません。";
	private static final String ERROR_MESSAGE_SRV_PATTERN_ERROR = "パラメータ不整合：パラメータの組み合わせが存在しません。";
	/**
	 * Replaced on every successful createInstance; a failed call returns null and leaves any
	 * earlier instance here unchanged. Instance methods never read this field, only their own
	 * members.
	 */
	private static APLBase sAPLBase;
	private Context mContext;
	private String mServiceId;
	private String mRegistrationId;
	private String mHeaderAuth;
	private APLBaseListener mListener;
	/**
	 * Created once per instance and passed to every doConnection call, so the setOcsp* values are
	 * what later requests see.
	 */
	private OcspCheckUtil ocspCheckUtil;
	/**
	 * Null until registerPermissionFlag sets it; after that, every request of any type passes it
	 * to doConnection alongside mToken.
	 */
	private String mCookieString;
	private String mToken;

	/**
	 * Seven characters long, matching the length of the prefix that createMessage cuts from a
	 * code, so any code starting with "SRV_ERR" takes the server-error branch.
	 */
	private static final String ERROR_TYPE_SRV = "SRV_ERR";

	/**
	 * Private, so instances come only from createInstance after validation.
	 */
	private APLBase() {
	}

	/**
	 * APLBase初期化、インスタンス生成
	 * 
	 * @param context
	 * @param serviceId
	 * @param registrationId
	 * @param headerAuth
	 * @param listener
	 * @return [成功時]APLBaseインスタンス<br>
	 *         [失敗時]null
	 */
	public static APLBase createInstance(Context context, String serviceId, String registrationId, String headerAuth, APLBaseListener listener) {
		// Rejects an empty service ID or one not exactly 11 characters, an empty registration ID
		// or one over 256 characters, an empty auth header, or a null context or listener. For
		// example, a 10-character serviceId fails here and the method returns null.
		if (!checkServiceId(serviceId) || !checkRegistrationId(registrationId) || !checkHeaderAuth(headerAuth) || null == context || null == listener) {
			LogUtil.e("APLBase createInstance() return null");
			return null;
		}
		sAPLBase = new APLBase();
		sAPLBase.mContext = context;
		sAPLBase.mServiceId = serviceId;
		sAPLBase.mRegistrationId = registrationId;
		sAPLBase.mHeaderAuth = headerAuth;
		sAPLBase.mCookieString = null;
		sAPLBase.mToken = null;
		sAPLBase.mListener = listener;
		sAPLBase.ocspCheckUtil = new OcspCheckUtil();
        LogUtil.d("Instance生成：" + sAPLBase);
        LogUtil.d("test : dataID :" + PreferenceHelper.newInstance(context).getString(PreferenceHelper.KEY_APLBASE_DATA_ID, null));
		return sAPLBase;
	}

	/**
	 * 許諾通知（Cookie版）<br>
	 * 以下が行われる
	 * <ol>
	 * <li>同意フラグをサーバに設定<br>
	 * <li>設定値の保持（data_id、permission_flag）<br>
	 * <li>リスナ通知
	 * </ol>
	 * 
	 * @param permissionFlag
	 * @param cookie
	 */
	public void registerPermissionFlag(boolean permissionFlag, String cookie) {
		LogUtil.d("call:registerPermissionFlag");
		// The cookie is stored before the connectivity check, so it is kept even when no request
		// goes out. mToken is left as it is, so both values may reach doConnection.
		mCookieString = cookie;
		// The boolean given to PushKeyModel is the only difference between the cookie and token
		// variants of registration.
		commonRegisterPermissionFlag(permissionFlag, new PushKeyModel(false));
	}

	/**
	 * 許諾通知（Token版）<br>
	 * 以下が行われる
	 * <ol>
	 * <li>同意フラグをサーバに設定<br>
	 * <li>設定値の保持（data_id、permission_flag）<br>
	 * <li>リスナ通知
	 * </ol>
	 * @param permissionFlag
	 * @param token
	 */
	public void registerPermissionFlagToken(boolean permissionFlag, String token) {
		LogUtil.d("call:registerPermissionFlagToken");
		mToken = token;
		commonRegisterPermissionFlag(permissionFlag, new PushKeyModel(true));
	}

	/**
	 * 通知詳細表示通知<br>
	 * 以下が行われる
	 * <ol>
	 * <li>引数チェック<br>
	 * <li>通信状態の取得<br>
	 * <li>ライブラリエラーの場合とサーバ通信の場合で処理変える
	 * <li>リスナ通知<br>
	 * </ol>
	 * 
	 * @param messageId
	 * @param notificationDate
	 * @param openDate
	 */
	public void openNotification(String messageId, long notificationDate, long openDate) {
		LogUtil.d("call:openNotification");
		// The message ID must be exactly 10 characters. A failure is reported synchronously
		// through onOpenNotification, and no request is sent.
		if (!checkMessageId(messageId)) {// 引数チェック
			LogUtil.e("APLBase openNotification() param error");
			if (null != mListener) {
				mListener.onOpenNotification(APLBaseDefine.LIB_PARAM_LACK_ERROR, ERROR_MESSAGE_LIB_PARAM_LACK_ERROR);
			} else {
				LogUtil.e("mListener is null");
			}
			return;
		}
		String notifiedTime = null;
		String openedTime = null;
		// Non-positive times are dropped rather than rejected: for example, notificationDate 0
		// leaves notifiedTime null, yet the request is still sent with the other fields.
		if (checkTime(notificationDate)) {
			notifiedTime = longTimeToString(notificationDate);
		}
		if (checkTime(openDate)) {
			openedTime = longTimeToString(openDate);
		}

		ConnectionUtil cutil = new ConnectionUtil(mContext);
		if (!cutil.isConnected()) {// 通信状態の取得
			if (null != mListener) {
				mListener.onOpenNotification(APLBaseDefine.LIB_CONNECTION_ERROR, createMessage(APLBaseDefine.LIB_CONNECTION_ERROR));
			} else {
				LogUtil.e("mListener is null");
			}
			return;
		}
		PreferenceHelper preferenceHelper = PreferenceHelper.newInstance(mContext);
		PushOpenModel pushOpenModel = new PushOpenModel();
		pushOpenModel.setServiceId(mServiceId);
		// All three request types send the same platform value "02".
		pushOpenModel.setPlatform("02");
		pushOpenModel.setPackageName(getApplicationPackageName());
		pushOpenModel.setMessageId(messageId);

		// A data ID is attached only once one has been stored by a registration response. Before
		// that, the request carries only the service ID, package name and registration ID.
		String dataId = preferenceHelper.getString(PreferenceHelper.KEY_APLBASE_DATA_ID, null);
		if (!TextUtils.isEmpty(dataId)) {
			pushOpenModel.setDataId(dataId);
		}
		pushOpenModel.setRegistrationId(mRegistrationId);
		pushOpenModel.setNotifiedTime(notifiedTime);
		pushOpenModel.setOpenedTime(openedTime);

		// The listener is called later, on the main thread, from onPostExecute through
		// pushOpenModelProcess.
		new ConnectionClass().execute(pushOpenModel);
	}

	/**
	 * 許諾状態確認<br>
	 * 以下が行われる
	 * <ol>
	 * <li>通信状態の取得<br>
	 * <li>サーバから許諾状態取得
	 * <li>リスナ通知
	 * </ol>
	 */
	public void inquiryPermissionFlag() {
		LogUtil.d("call:inquiryPermissionFlag");
		ConnectionUtil cutil = new ConnectionUtil(mContext);
		if (!cutil.isConnected()) {// 通信状態の取得
			if (null != mListener) {
				mListener.onInquiryPermissionFlag(APLBaseDefine.LIB_CONNECTION_ERROR, createMessage(APLBaseDefine.LIB_CONNECTION_ERROR), false);
			} else {
				LogUtil.e("mListener is null");
			}
			return;
		}
		PreferenceHelper preferenceHelper = PreferenceHelper.newInstance(mContext);
		InquiryPermissionModel model = new InquiryPermissionModel();
		model.setServiceId(mServiceId);
		model.setPlatform("02");
		model.setPackageName(getApplicationPackageName());

		String dataId = preferenceHelper.getString(PreferenceHelper.KEY_APLBASE_DATA_ID, null);
		if (!TextUtils.isEmpty(dataId)) {
			model.setDataId(dataId);
		}

		model.setRegistrationId(mRegistrationId);
		new ConnectionClass().execute(model);
	}

	/**
	 * 保持している許諾状態を返す（サーバ通信なし）<br>
	 * 以下が行われる
	 * <ol>
	 * <li>引数チェック<br>
	 * <li>保持している許諾状態の取得
	 * </ol>
	 * 
	 * @param context
	 * @return [1]許諾の場合<br>
	 *         [0]未許諾の場合<br>
	 *         [2]取得できなかった場合
	 */
	public static int getPermissionFlag(Context context) {
		LogUtil.d("call:getPermissionFlag");
		if (null == context) {
			LogUtil.e("context is null.");//引数チェック
			return APLBaseDefine.PERMISSION_FLAG_NO_DATA;
		}
		PreferenceHelper preferenceHelper = PreferenceHelper.newInstance(context);
		// The stored int is read twice, once for the log and once for the result.
		// PERMISSION_FLAG_NO_DATA (2) comes back when nothing has been stored yet.
		LogUtil.d("許諾状態:" + preferenceHelper.getInt(PreferenceHelper.KEY_APLBASE_PERMISSION, APLBaseDefine.PERMISSION_FLAG_NO_DATA));
		return preferenceHelper.getInt(PreferenceHelper.KEY_APLBASE_PERMISSION, APLBaseDefine.PERMISSION_FLAG_NO_DATA);
	}

	/**
	 * OCSPキャッシュ設定<br>
	 * 以下が行われる
	 * <ol>
	 * <li>設定値の保持
	 * </ol>
	 * @param useCache
	 */
	public void setOcspUseCache(boolean useCache) {
		// The OCSP setters and getters all delegate to the one ocspCheckUtil that is passed to
		// every request of this instance.
		ocspCheckUtil.setUseCache(useCache);
	}

	/** 
	 * OCSP失効確認設定<br>
	 * 以下が行われる
	 * <ol>
	 * <li>設定値の保持
	 * </ol>
	 * @param flag
	 */
	public void setOcspFlag(int flag) {
		ocspCheckUtil.setFlag(flag);
	}

	/**
	 * OCSPスタブモード設定<br>
	 * 以下が行われる
	 * <ol>
	 * <li>設定値の保持
	 * </ol>
	 * @param flag
	 */
	public void setOcspStubMode(int flag) {
		ocspCheckUtil.setStubMode(flag);
	}

	/**
	 * OCSPキャッシュ状態取得<br>
	 * 以下が行われる
	 * <ol>
	 * <li>設定値の取得
	 * </ol>
	 * @return OCSPキャッシュ使用設定
	 */
	public boolean isOcspUseCache() {
		return ocspCheckUtil.isUseCache();
	}

	/**
	 * 失効確認フラグ状態取得<br>
	 * <ol>
	 * <li>設定値の取得
	 * </ol>
	 * @return OCSP失効確認フラグ状態
	 */
	public int getOcspFlag() {
		return ocspCheckUtil.getFlag();
	}

	/**
	 * OCSPスタブモード取得<br>
	 * <ol>
	 * <li>設定値の取得
	 * </ol>
	 * @return スタブモード
	 */
	public int getOcspStubMode() {
		return ocspCheckUtil.getStubMode();
	}

	private static final String OPERATOR_RESULT_DOCOMO = "00";
	private static final String OPERATOR_RESULT_OTHER = "01";
	private static final String OPERATOR_RESULT_UNKNOWN = "02";
	private static final String OPERATOR_ID_DCM = "44010";

	/**
	 * Maps the SIM operator code to a carrier value: "00" when it equals OPERATOR_ID_DCM, "01" for
	 * any other non-empty code, and "02" when the TelephonyManager or the code is unavailable.
	 * Only registration requests send this value.
	 */
	private String getOperator() {
		TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
		if (null == telephonyManager) {
			LogUtil.d("キャリア：不明(telephonyManager取得失敗)");
			return OPERATOR_RESULT_UNKNOWN;
		}
		String operator = telephonyManager.getSimOperator();
		LogUtil.d("operator：" + operator);
		if (null == operator || operator.isEmpty()) {
			LogUtil.d("キャリア：不明");
			return OPERATOR_RESULT_UNKNOWN;
		} else if (operator.equals(OPERATOR_ID_DCM)) {
			LogUtil.d("キャリア：指定事業者");
			return OPERATOR_RESULT_DOCOMO;
		} else {
			LogUtil.d("キャリア：指定事業者以外");
			return OPERATOR_RESULT_OTHER;
		}
	}

	/**
	 * アプリケーションパッケージ名取得<br>
	 * 
	 * @return アプリケーションパッケージ名
	 */
	private String getApplicationPackageName() {
		return mContext.getPackageName();
	}

	/**
	 * "yyyyMMddHHmmss"形の文字列を返す
	 * 
	 * @param time
	 * @return 日付
	 */
	private String longTimeToString(long time) {
		Date date = new Date();
		date.setTime(time);
		// Formats epoch milliseconds in the device's default time zone, since Locale.JAPAN sets
		// only the locale. The result is 14 digits for any four-digit year.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN);
		return format.format(date);
	}

	/**
	 * 以下が行われる
	 * <ol>
	 * <li>通信状態の取得（通信不可の場合はリスナ通知）<br>
	 * <li>同意フラグをサーバに設定<br>
	 * </ol>
	 * 
	 * @param permissionFlag
	 * @param model
	 */
	private void commonRegisterPermissionFlag(boolean permissionFlag, PushKeyModel model) {
		// When offline, the listener gets back the flag that was requested, not the stored one,
		// and nothing is persisted.
		ConnectionUtil cutil = new ConnectionUtil(mContext);
		if (!cutil.isConnected()) {// 通信状態の取得
			if (null != mListener) {
				mListener.onRegisterPermissionFlag(APLBaseDefine.LIB_CONNECTION_ERROR, createMessage(APLBaseDefine.LIB_CONNECTION_ERROR), permissionFlag);
			} else {
				LogUtil.e("mListener is null");
			}
			return;
		}
		PreferenceHelper preferenceHelper = PreferenceHelper.newInstance(mContext);

		model.setServiceId(mServiceId);
		model.setPlatform("02");
		model.setPackageName(getApplicationPackageName());
		String dataId = preferenceHelper.getString(PreferenceHelper.KEY_APLBASE_DATA_ID, null);
		if (!TextUtils.isEmpty(dataId)) {
			model.setDataId(dataId);
		}
		model.setRegistrationId(mRegistrationId);
        // The flag is sent as the string "1" or "0", the values of PERMISSION_FLAG_AGREED and
        // PERMISSION_FLAG_DISAGREED.
        if (permissionFlag) {
        	model.setPermissionFlag(String.valueOf(APLBaseDefine.PERMISSION_FLAG_AGREED));
        } else {
        	model.setPermissionFlag(String.valueOf(APLBaseDefine.PERMISSION_FLAG_DISAGREED));
        }
		model.setCarrierInfo(getOperator());

		new ConnectionClass().execute(model);
	}

	/**
	 * 通知詳細表示通知の後処理<br>
	 * 以下が行われる
	 * <ol>
	 * <li>リスナ通知
	 * </ol>
	 * 
	 * @param errorCode
	 * @param message
	 */
	private void pushOpenModelProcess(String errorCode, String message) {
		LogUtil.d("call:pushOpenModelProcess");
		if (null != mListener) {
			mListener.onOpenNotification(errorCode, message);
		} else {
			LogUtil.e("mListener is null");
		}
	}

	/**
	 * 許諾状態確認の後処理<br>
	 * 以下が行われる
	 * <ol>
	 * <li>レスポンスから許諾状態を判定
	 * <li>リスナ通知
	 * </ol>
	 * 
	 * @param model
	 * @param errorCode
	 * @param message
	 */
	private void inquiryPermissionModelProcess(BaseModel model, String errorCode, String message) {
		LogUtil.d("call:inquiryPermissionModelProcess");
		// The cast holds because onPostExecute calls this only for InquiryPermissionModel results.
		InquiryPermissionModel inquiryModel = (InquiryPermissionModel) model;

		boolean permissionFlag = false;
		int flag;

		InquiryPermissionResponse inquiryResponse = inquiryModel.getInquiryPermissionResponse();
		// Uses the server value when the response has one and otherwise falls back to the stored
		// flag. Unlike pushKeyModelProcess, this path never writes the server value to storage.
		// For example, a response of "0" gives false even if 1 is stored.
		if (null != inquiryResponse) {
			String permission = inquiryResponse.permission_flag;
			if (TextUtils.isEmpty(permission)) {
				flag = getPermissionFlag(mContext);
				if (flag == APLBaseDefine.PERMISSION_FLAG_AGREED) {
					permissionFlag = true;
				}
			} else {
				// Only the value 1 gives true; any other number gives false.
				if (Integer.parseInt(permission) == APLBaseDefine.PERMISSION_FLAG_AGREED) {
					permissionFlag = true;
				}
			}
		} else {
			flag = getPermissionFlag(mContext);
			if (flag == APLBaseDefine.PERMISSION_FLAG_AGREED) {
				permissionFlag = true;
			}
		}
		if (null != mListener) {
			mListener.onInquiryPermissionFlag(errorCode, message, permissionFlag);
		} else {
			LogUtil.e("mListener is null");
		}
	}

	/**
	 * 以下が行われる<br>
	 * <ul>
	 * <li>エラーコードと文言の組み合わせ定義
	 * </ul>
	 * @param errorCode
	 * @return エラーコードに対応した文言
	 */
	private String createMessage(String errorCode) {
		LogUtil.d("call:createMessage");
		// Any code starting with "SRV_ERR" gets a specific server text or the generic server text.
		// For example, "SRV_ERRRA0400001" maps to the parameter-missing text, and an unlisted
		// "SRV_ERR123456789" maps to the generic server-error text.
		if (ERROR_TYPE_SRV.equals(errorCode.substring(0, 7))) {
			if (APLBaseDefine.SRV_PARAM_ERROR.equals(errorCode)) {
				return ERROR_MESSAGE_SRV_PARAM_ERROR;
			} else if (APLBaseDefine.SRV_PATTERN_ERROR.equals(errorCode)) {
				return ERROR_MESSAGE_SRV_PATTERN_ERROR;
			} else if (APLBaseDefine.ERR_NO_PERMISSION.equals(errorCode)) {
				return ERROR_MESSAGE_NO_SETTING;
			} else if (APLBaseDefine.ERR_NO_DATA.equals(errorCode)) {
				return ERROR_MESSAGE_NO_DATA;
			} else {
				return ERROR_MESSAGE_SRV_ERR_OTHER;
			}
		} else if (APLBaseDefine.SUCCESS_NEW.equals(errorCode) || APLBaseDefine.SUCCESS_UPDATE.equals(errorCode) 
				|| APLBaseDefine.SUCCESS_CHANGE.equals(errorCode) || APLBaseDefine.SUCCESS_REGISTERED.equals(errorCode)) {
            // Success codes give a null message, so listeners receive null alongside a SUCCESS
            // code.
            return null;
		} else if (APLBaseDefine.LIB_PARAM_LACK_ERROR.equals(errorCode)) {
			return ERROR_MESSAGE_LIB_PARAM_LACK_ERROR;
		} else if (APLBaseDefine.LIB_CONNECTION_ERROR.equals(errorCode)) {
			return ERROR_MESSAGE_LIB_CONNECTION_ERROR;
		} else if (APLBaseDefine.LIB_CONNECTION_TIMEOUT.equals(errorCode)) {
			return ERROR_MESSAGE_LIB_TIMEOUT;
		} else if (APLBaseDefine.LIB_SSL_ERROR.equals(errorCode)) {
			return ERROR_MESSAGE_LIB_SSL_ERROR;
		} else {
			// Unlisted codes, such as LIB_INTERNAL_ERROR reaching here directly, give null.
			// getResponseMessage handles the internal and response errors before calling this
			// method.
			return null;
		}
	}

	/**
	 * 引数のserviceIdをチェックする<br>
	 * ・NULLではないかチェックする<br>
	 * ・11文字か、長さチェックする<br>
	 * ・ホワイトリストによるサービスIDチェックは行わない<br>
	 * 
	 * @param serverId
	 * @return
	 */
	private static boolean checkServiceId(String serverId) {
		LogUtil.d("call:checkServiceId");
		if (TextUtils.isEmpty(serverId)) {
			LogUtil.e("serverId is null");
			return false;
		} else if (serverId.length() != 11) {
			LogUtil.e("serverId length error");
			return false;
		}
		return true;
	}

	/**
	 * 引数のregistrationIdをチェックする<br>
	 * ・NULLではないかチェックする<br>
	 * ・レジストレーションIDの長さをチェックする<br>
	 * 
	 * @param registrationId
	 * @return
	 */
	private static boolean checkRegistrationId(String registrationId) {
		LogUtil.d("call:checkRegistrationId");
		if (TextUtils.isEmpty(registrationId)) {
			LogUtil.e("registrationId is null");
			return false;
		} else if (registrationId.length() < 1 || registrationId.length() > 256) {
			LogUtil.e("registrationId length error");
			return false;
		}
		return true;
	}

	/**
	 * 引数のheaderAuthをチェックする<br>
	 * NULLではないかチェックする<br>
	 * 
	 * @param headerAuth
	 * @return
	 */
	private static boolean checkHeaderAuth(String headerAuth) {
		LogUtil.d("call:checkHeaderAuth");
		if (TextUtils.isEmpty(headerAuth)) {
			LogUtil.e("headerAuth is null");
			return false;
		}
		return true;
	}

	/**
	 * 引数のmessageIdをチェックする<br>
	 * ・NULLではないかチェックする<br>
	 * ・10桁かのチェック
	 * 
	 * @param messageId
	 * @return
	 */
	private boolean checkMessageId(String messageId) {
		LogUtil.d("call:checkMessageId");
		if (TextUtils.isEmpty(messageId)) {
			LogUtil.e("messageId is null");
			return false;
		} else if (messageId.length() != 10) {
			LogUtil.e("messageId length error");
			return false;
		}
		return true;
	}

	/**
	 * 引数のtimeをチェックする<br>
	 * 0以下の数値でないか<br>
	 * 
	 * @param time
	 * @return true：正常<br>
	 *         false：異常
	 */
	private boolean checkTime(long time) {
		LogUtil.d("call:checkTime");
		// Zero and negative values fail, and the caller then omits that time.
		if (time <= 0) {
			LogUtil.e("time is error");
			return false;
		}
		return true;
	}

	/**
	 * サーバリクエストクラス
	 *
	 */
	private class ConnectionClass extends AsyncTask<BaseModel, String, BaseModel> {

		@Override
		protected BaseModel doInBackground(BaseModel... params) {
			// Null or empty params give a null result.
			if (null == params || 0 == params.length) {
				LogUtil.e("パラメータ不正");
				return null;
			}
			ConnectionUtil cutil = new ConnectionUtil(mContext);
			// The same model object is returned, so whatever doConnection records on it (error
			// code, message, parsed response) is what onPostExecute reads.
			cutil.doConnection(params[0], mHeaderAuth, mCookieString, mToken, ocspCheckUtil);
			return params[0];
		}

		@Override
		protected void onPostExecute(BaseModel result) {
			// Runs on the main thread, so every listener callback for a completed request arrives
			// there.
			String errorCode = result.getErrorCode();
			String errorMessage = getResponseMessage(errorCode, result.getErrorMsg());
			// The result is sent to a handler by its model type; a result of any other type gets
			// no listener call.
			if (result instanceof PushKeyModel) {
				pushKeyModelProcess(result, errorCode, errorMessage);
			} else if (result instanceof PushOpenModel) {
				pushOpenModelProcess(errorCode, errorMessage);
			} else if (result instanceof InquiryPermissionModel) {
				inquiryPermissionModelProcess(result, errorCode, errorMessage);
			}
		}

		private String getResponseMessage(String errorCode, String errorMsg) {
			LogUtil.d("call:getResponseMessage");
			// An empty code gives a null message, and the empty code itself is still passed on to
			// the listener.
			if (TextUtils.isEmpty(errorCode)) {
				return null;
			}
			// ERR_NO_DATA clears the stored data ID for any request type, so the next request of
			// any kind is built without one.
			if (APLBaseDefine.ERR_NO_DATA.equals(errorCode)) {
				PreferenceHelper preferenceHelper = PreferenceHelper.newInstance(mContext);
				preferenceHelper.remove(PreferenceHelper.KEY_APLBASE_DATA_ID);
			}
			String errorMessage = null;
			// Internal and response errors keep their fixed text and add the model's message. For
			// example, errorMsg "timeout" gives the internal-error text followed directly by
			// "timeout".
			if (APLBaseDefine.LIB_INTERNAL_ERROR.equals(errorCode)) {
				if (!TextUtils.isEmpty(errorMsg)) {
					errorMessage = ERROR_MESSAGE_LIB_INTERNAL_ERROR + errorMsg;
				} else {
					errorMessage = ERROR_MESSAGE_LIB_INTERNAL_ERROR;
				}
			} else if (APLBaseDefine.LIB_RESPONSE_ERROR.equals(errorCode)) {
				if (!TextUtils.isEmpty(errorMsg)) {
					errorMessage = ERROR_MESSAGE_LIB_RESPONSE_ERROR + errorMsg;
				} else {
					errorMessage = ERROR_MESSAGE_LIB_RESPONSE_ERROR;
				}
			} else {
				errorMessage = createMessage(errorCode);
			}
			return errorMessage;
		}

		/**
		 * 以下が行われる
		 * <ol>
		 * <li>設定値の保持（全レスポンス共通）
		 * <li>リスナ通知
		 * </ol>
		 * 
		 * @param model
		 * @param errorCode
		 * @param errorMessage
		 */
		private void pushKeyModelProcess(BaseModel model, String errorCode, String errorMessage) {
			LogUtil.d("call:pushKeyModelProcess");
			// 設定値の保持（全レスポンス共通）
			PreferenceHelper preferenceHelper = PreferenceHelper.newInstance(mContext);
			// The cast holds because onPostExecute calls this only for PushKeyModel results.
			PushKeyModel pushKeyModel = (PushKeyModel) model;
			boolean permissionFlag = false;
			int flag;
			PushKeyResponse pushKeyResponse = pushKeyModel.getPushKeyResponse();
			// Only this handler writes the permission flag and the data ID. A server value of 1 or
			// 0 is stored, and other numbers leave the stored flag unchanged. For example,
			// permission_flag "1" with data_id "abc" stores 1 and "abc" and reports true.
			if (null != pushKeyResponse) {
				String permission = pushKeyResponse.permission_flag;
				if (TextUtils.isEmpty(permission)) {
					flag = getPermissionFlag(mContext);
					if (flag == APLBaseDefine.PERMISSION_FLAG_AGREED) {
						permissionFlag = true;
					}
				} else {
					if (Integer.parseInt(permission) == APLBaseDefine.PERMISSION_FLAG_AGREED) {
						preferenceHelper.putInt(PreferenceHelper.KEY_APLBASE_PERMISSION, APLBaseDefine.PERMISSION_FLAG_AGREED);
						permissionFlag = true;
					} else if (Integer.parseInt(permission) == APLBaseDefine.PERMISSION_FLAG_DISAGREED) {
						preferenceHelper.putInt(PreferenceHelper.KEY_APLBASE_PERMISSION, APLBaseDefine.PERMISSION_FLAG_DISAGREED);
					}
				}
				// An empty data_id keeps the previously stored ID instead of clearing it.
				if (!TextUtils.isEmpty(pushKeyResponse.data_id)) {
					preferenceHelper.putString(PreferenceHelper.KEY_APLBASE_DATA_ID, pushKeyResponse.data_id);
				}
			} else {
				// With no parsed response, the stored flag decides what the listener receives, and
				// storage is left unchanged.
				flag = getPermissionFlag(mContext);
				if (flag == APLBaseDefine.PERMISSION_FLAG_AGREED) {
					permissionFlag = true;
				}
			}

			if (null != mListener) {
				mListener.onRegisterPermissionFlag(errorCode, errorMessage, permissionFlag);
			} else {
				LogUtil.e("mListener is null");
			}
		}

	}

}
