// Stand-in for Play services' TaskCompletionSource: the producer's side of a Task.
package com.google.android.gms.tasks;

/**
 * Lacks the library's setResult and setException.
 */
public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    /** Completes the task; later calls are ignored and answer false. */
    public boolean trySetResult(TResult result) {
        return task.trySetResult(result);
    }
}
