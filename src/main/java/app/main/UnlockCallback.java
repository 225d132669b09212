/*
 * Signals, with no arguments, that an unlock has finished.
 */
package app.main;

/**
 * Told when a product has been unlocked.
 */
public interface UnlockCallback {
    void onUnlocked();
}
