// Stand-in for the Play Core library's FakeReviewManager (the real library needs the Play Store,
// which is not available here). Also serves as the manager ReviewManagerFactory returns: a review
// request succeeds with a ReviewInfo and launching the flow completes; no UI is shown.
package com.google.android.play.core.review.testing;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.Task;

public class FakeReviewManager implements ReviewManager {

    /** The context is not needed by the stand-in. */
    public FakeReviewManager(Context context) {
    }

    @Override
    public Task<ReviewInfo> requestReviewFlow() {
        return Task.completed(new ReviewInfo());
    }

    @Override
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return Task.completed(null);
    }
}
