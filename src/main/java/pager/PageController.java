/*
 * Callback surface from sub-shows and pages back to the show host. onInitFinished is the handshake
 * that DayList.updatePages(true) uses. The other methods let pages change the host's buttons and
 * texts, the page position, the slide timer and countdown editing, or run a callback through
 * runWithAd.
 */
package pager;

import app.main.ActionCallback;

/**
 * The host of the wake-up show (WakeupShow), as seen by its sub-shows (DayList) and their pages
 * (PageFragment).
 */
public interface PageController {
    /** A sub-show has finished its init or load; called exactly once per init or load. */
    void onInitFinished();

    /** Shows a progress or title text in place of the buttons; null or "" shows the buttons. */
    void setProgressText(String title);

    /** Shows an error text; null or "" hides it. */
    void setMessage(String message);

    /** Stops the automatic advance (the slides end). */
    void onSubShowPrepareEnd();

    void hideButtons();

    /** 0 restarts all sub-shows, a positive value runs the show again, a negative value ends it. */
    void refreshPage(int next);

    /** The user touched the show: stop the automatic advance. */
    void pauseSlides();

    /** Jumps to the page. */
    void showPage(int index);

    void onCountdownEdit(int index);

    void onAddCountdown();

    void runWithAd(ActionCallback callback);

    /** True during the first run of the show. */
    boolean isFirstShow();
}
