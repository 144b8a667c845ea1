package org.obrefen.analytics.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Locale;

/**
 * Sends user authentication to dcm-analytics.
 *
 * <pre>
 *  <strong>DcmTracker tracker = application.getTracker();
 *  tracker.dcmAuth(this, siteId, referer, userId);</strong>
 *
 * </pre>
 *
 */
public class DcmTracker {

  // ログ出力切り替え
  public static boolean dcmTrackLogFlg = false;

  /*
   * The tag used for log output.
   */
  protected static final String LOGGER_TAG = DcmTracker.class.getName().toUpperCase(Locale.ENGLISH);

  /**
   * dcmanalytics SharedPreferences name.
   */
  private final String name = "dcmanalytics";

  /**
   * Kept by setUserId, but dcmAuth sends only its own userId argument.
   */
  private String userId;

  private final String authTimeKey = "dcmanalyticsauthtime";

  private String authUrl = "";
  private String authMethod = "";
  private String syncUrl = "";

  /**
   * 10 days in milliseconds: 10 * 24 * 60 * 60 * 1000 = 864,000,000. This still fits in int before
   * the cast.
   */
  private Long authInterval = (long) (10 * 24 * 60 * 60 * 1000);

  public DcmTracker(final String url) throws MalformedURLException {
    super();
    setAuthUrl(url);
  }

  /**
   * ユーザー認証を送信する。
   * userIdが空の場合、または前回実行から authInterval が経過していない場合は送信しない
   *
   * @param context
   */
  public void dcmAuth(Context context, Integer siteId, final String referer, final String userId) {
    try {
      // ユーザーIDがnullまたは空文字の場合
      if (null == userId || userId.equals("")) {
        DcmLog.i(LOGGER_TAG, "userId is blank");
        return;
      }

      // With a null context nothing is sent and no time is recorded.
      if (null != context) {
        // 実行間隔の確認
        final boolean executeFlg = checkAuth(context.getApplicationContext());
        if (!executeFlg) {
          return;
        }

        // 非同期実行
        new DcmAuthThread().execute(authUrl, authMethod,
            String.valueOf(siteId), userId, referer);

        // 実行日時の登録
        setBeforeExecutionTime(context.getApplicationContext(), authTimeKey);
      }
    } catch (final Throwable e) {
      DcmLog.e(LOGGER_TAG, "Auth error");
    }
  }

  /**
   * AdIDユーザー同期を送信する。
   * userIdが空の場合は送信しない
   *
   * @param context
   */
  public void dcmSyAd(Context context, Integer siteId, final String referer, final String userId) {
    try {
      if (null == userId || userId.equals("")) {
        DcmLog.i(LOGGER_TAG, "userId is blank");
        return;
      }
      if (null != context) {
        new DcmSyAdThread(context.getApplicationContext()).execute(syncUrl,
            String.valueOf(siteId), userId, referer);
      }
    } catch (final Throwable e) {
      DcmLog.e(LOGGER_TAG, "SyAd error");
    }
  }

  /**
   * UserIDを直接設定する。nullまたは空文字の場合は変更しない。
   */
  public DcmTracker setUserId(final String userId) {
    if (null != userId && userId.length() > 0) {
      this.userId = userId;
    }
    return this;
  }

  public DcmTracker setUserId(final long userId) {
    return setUserId(Long.toString(userId));
  }

  protected String getUserId() {
    return userId;
  }

  /**
   * dcmanalyticsauthtimeの取得
   *
   * @return Long
   */
  private Long getBeforeExecutionTime(final Context context, final String key) {
    // -1 is returned only if reading preferences throws. A missing key yields 0, meaning never
    // sent.
    Long beforeExecutionTime = (long) -1;
    try {
      final SharedPreferences pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
      beforeExecutionTime = pref.getLong(key, 0);
    } catch (final Exception e) {
      // 失敗の場合は送信しない
      DcmLog.e(LOGGER_TAG, "getBeforeExecutionTime error");
    }
    return beforeExecutionTime;
  }

  /**
   * dcmanalyticsauthtimeの更新<br> 現在日時で実行日時を更新する
   */
  private void setBeforeExecutionTime(final Context context, final String key) {
    try {
      final SharedPreferences pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
      final Long nowTime = Calendar.getInstance().getTimeInMillis();
      final SharedPreferences.Editor editor = pref.edit();
      editor.putLong(key, nowTime);
      // commit writes synchronously on the caller's thread.
      editor.commit();
    } catch (final Exception e) {
      DcmLog.e(LOGGER_TAG, "setBeforeExecutionTime error");
    }
  }

  /**
   * ユーザ認証処理を送信するかのチェック<br>
   * 前回実行から authInterval が経過していない場合は実行しない
   *
   * @param context
   * @return true:送信する false:送信しない
   */
  private boolean checkAuth(final Context context) {
    //ユーザ認証のチェック
    final Long beforeAuthTime = getBeforeExecutionTime(context,
        authTimeKey);
    // 値の取得に失敗した場合は送信しない
    if (beforeAuthTime < 0) {
      // Reached only from the -1 read-failure result, so a broken preferences store suppresses
      // sending.
      return false;
    }

    // 前回実行時間との間隔からチェック
    final Long nowTime = Calendar.getInstance().getTimeInMillis();
    // First run: now - 0 is far above 864,000,000, so it sends. If the clock moved back, the
    // difference is negative and sending waits.
    if (nowTime - beforeAuthTime < authInterval) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Sets the authInterval at which Auth Information will be send.
   */
  public void setAuthInterval(final Long authInterval) {
    // Milliseconds; takes effect from the next dcmAuth call.
    this.authInterval = authInterval;
  }


  /**
   * Sets the authUrl at which Auth Information will be send.
   */
  private final void setAuthUrl(String url)
      throws MalformedURLException {

    if (null == url) {
      throw new MalformedURLException(
          "You must provide the dcmAnalytics URL!");
    }

    //URLの最後が/で終わるかチェック
    if (!url.endsWith("/")) {
      // Retrofit requires a base URL ending in "/". For example, "…/spReceive" becomes
      // "…/spReceive/".
      url += "/";
    }
    authUrl = url;
  }

  /**
   * Sets the syncUrl at which the AdID sync will be send.
   */
  public final void setSyncUrl(String syncUrl) {
    this.syncUrl = syncUrl;
  }

  /**
   * Sets the authMethod at which Auth Information will be send.
   */
  public final void setAuthMethod(String authMethod) {
    this.authMethod = authMethod;
  }


}
