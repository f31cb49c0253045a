/*
 * Stand-in for Play Core's in-app review (com.google.android.play.core), which is not served
 * here: only the members that the app calls. Its tasks complete at once and successfully, so the
 * app's listeners run; no review screen is shown.
 */
package com.google.android.play.core.review;

public class ReviewInfo {
}
