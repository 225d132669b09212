// Stand-in for Play services' CancellationToken, the type of a request's cancel token.
package com.google.android.gms.tasks;

/**
 * Lacks the library's onCanceledRequested.
 */
public abstract class CancellationToken {
    public abstract boolean isCancellationRequested();
}
