// Stand-in for the Play Core library's ReviewManagerFactory (the real library needs the Play
// Store, which is not available here). Returns the stand-in manager, which behaves as the store's
// review service does when a review may be shown.
package com.google.android.play.core.review;

import android.content.Context;

import com.google.android.play.core.review.testing.FakeReviewManager;

public final class ReviewManagerFactory {

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
