/*
 * Carries a single yes or no answer from a check back to its caller.
 */
package app.main;

/**
 * Receives a yes/no answer of a check that may ask the user first.
 */
public interface BooleanCallback {
    void onResult(boolean result);
}
