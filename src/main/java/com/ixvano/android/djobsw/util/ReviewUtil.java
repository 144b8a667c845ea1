/*
 * Shows the in-app review prompt through the Play Core review API. startAppReview gets a manager
 * and requests review info asynchronously. Only when that request succeeds does it launch the
 * review flow on the same activity with the request's result; a failed request is only logged.
 * getReviewManager picks a fake manager when IS_TEST is true and the factory-made one otherwise.
 */
package com.ixvano.android.djobsw.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.Task;
import com.ixvano.android.djobsw.DebugLog;

public class ReviewUtil {

  /**
   * This is false and is never reassigned here, so getReviewManager always returns the
   * factory-made manager.
   */
  private static boolean IS_TEST = false;

  //レビュー表示
  public static void startAppReview(final Activity activity){
    ReviewManager manager = getReviewManager(activity);

    //リクエストを実行
    Task<ReviewInfo> request = manager.requestReviewFlow();
    //リクエスト完了
    request.addOnCompleteListener(completedRequest -> {
      //リクエストが成功している場合レビューを開始
      if (completedRequest.isSuccessful()) {
        DebugLog.d("## requestReviewFlow: success");

        // This runs inside the completion listener, so the launch waits for the request, and
        // getResult is read only after isSuccessful.
        Task<Void> flow = manager.launchReviewFlow(activity, completedRequest.getResult());
        flow.addOnCompleteListener(completedFlow -> DebugLog.d("## launchReviewFlow: complete"));
      } else {
        DebugLog.e("## requestReviewFlow: error");
      }
    });
  }

  private static ReviewManager getReviewManager(Context context) {

    ReviewManager manager;

    if (IS_TEST == true) {
      DebugLog.d("## TEST: create FakeReviewManager()");
      manager = new FakeReviewManager(context);
    } else {
      DebugLog.d("## create ReviewManager()");
      manager = ReviewManagerFactory.create(context);
    }

    return manager;
  }
}
