/*
 * A no-argument action that helpers keep and run once their asynchronous step has finished.
 */
package app.main;

/**
 * An action handed on to run later (after an ad, after a purchase sync ...).
 */
public interface ActionCallback {
    void run();
}
