// Stand-in for the app's ad wrapper (no ad SDK in this build): it shows no ad and always runs the action it is handed.
package app.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;

public class AdManager {

    public void init(Activity activity, SharedPreferences preferences) {
    }

    /** An empty banner. */
    public View createAdView(Context context, WindowManager windowManager) {
        return new View(context);
    }

    public void showAd() {
    }

    /** Runs the action at once: there is no ad to wait for. */
    public void runWithAd(boolean adShown, ActionCallback callback) {
        callback.run();
    }

    public void onFocus(boolean adShown) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
