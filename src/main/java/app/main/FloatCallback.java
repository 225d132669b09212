/*
 * Hands a single float value back to the code that opened the dialog.
 */
package app.main;

/**
 * Receives the number entered in a number dialog.
 */
public interface FloatCallback {
    void onNumberEntered(float value);
}
