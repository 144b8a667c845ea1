package org.obrefen.analytics.sdk;

import android.app.Application;

import java.net.MalformedURLException;

/**
 * Deals with dcmtracker in {@linkplain Application} scope.
 *
 * 設定値説明 getDcmTrackLogFlg(): ログを出力するかのフラグ。 getSiteId(): siteid。
 * getTrackerUrl()、getDaSyncUrl(): 送信先URL。
 */
public class DcmAnalyticsApplication extends Application {

  /**
   * Cached by getTracker; stays null until a DcmTracker has been built without a
   * MalformedURLException.
   */
  DcmTracker dcmTracker;

  private final int daSiteid = 9;
  private final String daUrl = "https://dev.dcm-analytics.com/dcm/auth/spReceive/";
  private final String daSyncUrl = "https://sy.dcm-analytics.com/dcm/sy/";
  private final String authMethod = "gx";
  private final boolean dcmTrackLogFlg = true;

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /*
   * トラックURLの取得
   */
  public String getTrackerUrl() {
    return daUrl;
  }

  /*
   * SyncAd用URLの取得
   */
  public String getDaSyncUrl() {
    return daSyncUrl;
  }

  /*
   * 認証メソッドの取得
   */
  public String getAuthMethod() {
    return authMethod;
  }


  /**
   * Gets the global {@link DcmTracker} object, creating the instance if it does not exist.
   *
   * @return the tracker, or null if the tracker URL is invalid.
   */
  public synchronized DcmTracker getTracker() {
    // The method is synchronized, so concurrent first calls still build a single tracker.
    if (dcmTracker != null) {
      return dcmTracker;
    }
    // set DcmTracker.dcmTrackLogFlg (default=false)
    DcmTracker.dcmTrackLogFlg = getDcmTrackLogFlg();

    String url = getTrackerUrl();
    String syncUrl = getDaSyncUrl();

    if (url.equals("") || syncUrl.equals("")) {
      DcmLog.e(DcmTracker.LOGGER_TAG, "URLを設定してください");
    }
    try {
      dcmTracker = new DcmTracker(url);
      dcmTracker.setAuthMethod(getAuthMethod());
      dcmTracker.setSyncUrl(syncUrl);
    } catch (final MalformedURLException e) {
      // Nothing is cached on failure, so the next call tries to build the tracker again.
      return null;
    }


    return dcmTracker;
  }

  /**
   * Gets the dcm-analytics site id.
   *
   * @return the site id.
   */
  public Integer getSiteId() {
    return daSiteid;
  }

  /**
   * Whether to use the custom log.
   *
   * @return true or false
   */
  public boolean getDcmTrackLogFlg() {
    return dcmTrackLogFlg;
  }

  /**
   * Gets the application url.
   *
   * @return the application url.
   */
  public String getApplicationUrl() {
    return "http://" + getPackageName();
  }

}
