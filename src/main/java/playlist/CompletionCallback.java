/*
 * Single no-argument notification; the chosen sound itself is not passed.
 */
package playlist;

/** Told when a sound choice is complete. */
public interface CompletionCallback {
	void onComplete();
}
