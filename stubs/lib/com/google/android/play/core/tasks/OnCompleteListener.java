// Stand-in for the Play Core library's OnCompleteListener (the real library needs the Play Store,
// which is not available here).
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
