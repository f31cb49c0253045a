/*
 * Stand-in for Play Core's in-app review (com.google.android.play.core), which is not served
 * here: only the members that the app calls. Its tasks complete at once and successfully, so the
 * app's listeners run; no review screen is shown.
 */
package com.google.android.play.core.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
