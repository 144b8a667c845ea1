// Stand-in for the Play Core library's Task (the real library needs the Play Store, which is not
// available here). Only the members the app calls, plus a factory for a successfully completed
// task; listeners run on the main thread.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {

    private final T result;

    private Task(T result) {
        this.result = result;
    }

    /** A task that has completed successfully with the given result. */
    public static <T> Task<T> completed(T result) {
        return new Task<>(result);
    }

    /**
     * Always true here; a real task can fail, and getResult then throws.
     */
    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    /** The task is already complete, so the listener is posted to the main thread at once. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
