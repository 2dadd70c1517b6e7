// Stand-in for Google Play services Tasks, as the Firebase stand-in uses it: only the members the app calls.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** A task that is already complete; listeners hear of it on the main thread. */
public class Task<TResult> {
    private final boolean successful;
    private final TResult result;

    public Task(boolean successful, TResult result) {
        this.successful = successful;
        this.result = result;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
