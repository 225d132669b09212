// Stand-in for Play services' Task: a result that is set once (through a TaskCompletionSource) and
// handed to its listeners on the main looper, never inside the call that adds or sets it.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;

    Task() {
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        if (complete)
            post(listener);
        else
            listeners.add(listener);
        return this;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Gives null before completion; the library's getResult throws IllegalStateException on a task
     * not yet complete.
     */
    public TResult getResult() {
        return result;
    }

    /** Completes the task; false (and nothing changes) when it was complete already. */
    boolean trySetResult(TResult value) {
        if (complete)
            return false;
        result = value;
        complete = true;
        for (OnCompleteListener<TResult> listener : listeners)
            post(listener);
        listeners.clear();
        return true;
    }

    private void post(final OnCompleteListener<TResult> listener) {
        handler.post(() -> listener.onComplete(this));
    }
}
