/*
 * Callback run once the user answers yes in a confirm dialog.
 */
package u2;

/**
 * What a confirm dialog does on "yes".
 */
public interface ConfirmAction {
    void perform();
}
