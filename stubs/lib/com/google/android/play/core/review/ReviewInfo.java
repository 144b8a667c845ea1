// Stand-in for the Play Core library's ReviewInfo (the real library needs the Play Store, which is
// not available here): the token a review request hands to launchReviewFlow.
package com.google.android.play.core.review;

public class ReviewInfo {
}
