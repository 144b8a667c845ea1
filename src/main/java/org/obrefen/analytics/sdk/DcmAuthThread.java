/*
 * Sends one user-authentication GET request on a background thread. doInBackground reads five
 * strings in order (base URL, auth method, site id, user id, referer), builds a Retrofit client on
 * that base URL, and runs the request synchronously. Request failures are logged and swallowed,
 * and the task always returns null.
 */
package org.obrefen.analytics.sdk;

import android.os.AsyncTask;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * ユーザー認証を認証URLに送信するクラス
 *
 * <h2>パラメータ（ユーザー認証）</h2>
 * url, authMethod, siteId, userId, referer
 */
public class DcmAuthThread extends AsyncTask<String, Void, Void> {

  public interface DcmAuthImpl {

    /**
     * The auth method is the relative path, so base ".../spReceive/" with "gx" requests
     * ".../spReceive/gx?idsite=...".
     */
    @GET("{authMethod}")
    Call<Void> sendDcmAuth(@Path("authMethod") String authMethod, @Query("idsite") String siteId,
        @Query("dcmanUid") String userId, @Query("referer") String referer);

  }

  @Override
  protected Void doInBackground(final String... params) {
    final String url = params[0];
    final String authMethod = params[1];
    final String siteId = params[2];
    final String userId = params[3];
    final String refer = params[4];

    try {
      final Retrofit retrofit = new Retrofit.Builder().baseUrl(url).build();
      final DcmAuthImpl model = retrofit.create(DcmAuthImpl.class);
      final Call<Void> call = model.sendDcmAuth(authMethod, siteId, userId, refer);

      DcmLog.i(DcmTracker.LOGGER_TAG, "sendAuthUrl : " + call.request().url());
      // This blocks the worker thread; the Void body is discarded.
      call.execute().body();

    } catch (final Throwable e) {
      DcmLog.e(DcmTracker.LOGGER_TAG, "sendAuth error");
      return null;
    }

    return null;
  }

}
