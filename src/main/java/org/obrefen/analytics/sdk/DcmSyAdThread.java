/*
 * Sends one advertising-ID sync GET request on a background thread. The constructor keeps the
 * context needed to look up the advertising ID. doInBackground reads four strings in order (base
 * URL, site id, user id, referer), fetches the ad-ID info, and sends it with the other values.
 * Failures, including the ad-ID lookup, are logged and swallowed.
 */
package org.obrefen.analytics.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * AdIDユーザー同期を同期URLに送信するクラス
 *
 * <h2>パラメータ（AdIDユーザー同期）</h2>
 * url, siteId, userId, referer
 */

public class DcmSyAdThread extends AsyncTask<String, Void, Void> {

  Context context = null;

  DcmSyAdThread(final Context context) {
    this.context = context;
  }

  public interface DcmSyncImpl {

    @GET("ad/")
    Call<Void> sendDcmSyAd(@Query("idsite") String siteId,
        @Query("dcmanUid") String userId, @Query("referer") String refer, @Query("adId") String adId);

  }

  @Override
  protected Void doInBackground(final String... params) {
    final String url = params[0];
    final String siteId = params[1];
    final String userId = params[2];
    final String refer = params[3];

    try {
      // AndroidAdIDは呼び出し先で決定
      AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
      // オプトアウト
      boolean isLAT = adInfo.isLimitAdTrackingEnabled();
      String androidAdID;
      if (isLAT) {
        // ユーザ指定によりadIdを送信しない場合の文字列
        androidAdID = "null";
      }else{
        androidAdID = adInfo.getId();
      }

      DcmLog.i(DcmTracker.LOGGER_TAG, "AndroidAdID : " + androidAdID);
      DcmLog.i(DcmTracker.LOGGER_TAG, "OptoutFlag : " + String.valueOf(isLAT));

      final Retrofit retrofit = new Retrofit.Builder().baseUrl(url).build();
      final DcmSyncImpl model = retrofit.create(DcmSyncImpl.class);
      final Call<Void> call = model.sendDcmSyAd(siteId, userId, refer, androidAdID);

      // 送信URLを表示
      DcmLog.i(DcmTracker.LOGGER_TAG, "sendSyUrl : " + call.request().url());
      // This runs synchronously; the Void body is discarded.
      call.execute().body();

    } catch (final Throwable e) {
      DcmLog.e(DcmTracker.LOGGER_TAG, "send sync ad error");
      return null;
    }

    return null;
  }

}
