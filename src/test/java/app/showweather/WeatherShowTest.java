/*
 * Exercises the forecast pages end to end against a local weather server. A host activity stands
 * in for the show controller and records progress text, error message and how often initialisation
 * finished. load() stores the server URL and waits for that finish, and show() attaches one page's
 * fragment so its views can be read. Covered cases are a server that is down, a full forecast with
 * clothing advice, the compact list, an unknown place, and the stored forecast used once the
 * server is gone again.
 */
package app.showweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gallatra.countdowns.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.location.SavedLocation;
import app.main.ActionCallback;
import app.main.AppHelper;
import app.settings.AppSettings;
import app.wakeup.ShowSettings;
import base.BaseShowActivity;
import pager.PageController;
import weatherserver.WeatherServer;

/** The forecast sub-show (WeatherPagerAdapter) in a small show host, fed by the weather server. */
@RunWith(RobolectricTestRunner.class)
public class WeatherShowTest {
    /**
     * A minimal PageController where only the three recorded fields matter. Every other callback
     * does nothing, and runWithAd runs its action at once.
     */
    public static class Host extends BaseShowActivity implements PageController {
        int finished;
        String message, progress;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            FrameLayout frame = new FrameLayout(this);
            // The container that show() places each fragment into.
            frame.setId(R.id.mainFrame);
            setContentView(frame);
        }

        public void onInitFinished() { finished++; }
        public void setProgressText(String title) { progress = title; }
        public void setMessage(String text) { message = text; }
        public void onSubShowPrepareEnd() {}
        public void hideButtons() {}
        public void refreshPage(int next) {}
        public void pauseSlides() {}
        public void showPage(int index) {}
        public void onCountdownEdit(int index) {}
        public void onAddCountdown() {}
        public void runWithAd(ActionCallback callback) { callback.run(); }
        public boolean isFirstShow() { return false; }
    }

    /**
     * JUnit builds a fresh host per test instance, and the adapter reads the same preferences the
     * test writes.
     */
    Host host = Robolectric.buildActivity(Host.class).setup().get();
    SharedPreferences prefs = AppHelper.getAppPreferences(host);

    WeatherPagerAdapter load(String url, int resolution) throws InterruptedException {
        prefs.edit().putString(WeatherService.URL_KEY, url).commit();
        ShowSettings show = new ShowSettings();
        show.forecastResolution = resolution;
        show.showClothesSymbols = true;
        WeatherPagerAdapter adapter = new WeatherPagerAdapter(host.getSupportFragmentManager(), false);
        adapter.init(prefs, host, host, host, new AppSettings(host), host, show);
        // The progress text is already set when init returns, before any response arrives.
        assertEquals(getString(R.string.retrieving_weather_forecast), host.progress);
        // Polls up to 200 times at 20 ms, about 4 seconds, idling the main looper each round so
        // anything posted to the main thread runs.
        for (int i = 0; i < 200 && host.finished == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one finish is expected, so a second callback for the same load would also fail
        // here.
        assertEquals(1, host.finished);
        return adapter;
    }

    String getString(int id) {
        return host.getString(id);
    }

    View show(WeatherPagerAdapter adapter, int page) {
        // The fragment is committed at once, so getView() is ready without a pager.
        WeatherFragment fragment = (WeatherFragment) adapter.createFragment(page);
        host.getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, fragment).commitNow();
        return fragment.getView();
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void forecastFromTheServerBecomesThePagesWithClothingAdvice() throws Exception {
        SavedLocation berlin = new SavedLocation("Sunridge");
        berlin.location.setLatitude(52.52);
        berlin.location.setLongitude(13.405);
        berlin.displayName = "Berlin, DE";
        // Saved under the same "Location" key that LocationFinder stores to.
        berlin.save(prefs, "Location");
        WeatherServer server = WeatherServer.fromFile("src/test/resources/weather/forecast.txt");

        // server down: the error message and one page telling so
        server.start(0);
        // The URL is read before stopping, so it points at a server that no longer answers. It is
        // reused for the fallback check at the end.
        String url = server.url();
        server.stop();
        WeatherPagerAdapter failed = load(url, 3);
        assertEquals(getString(R.string.could_not_retrieve_forecast), host.message);
        // On failure the adapter still has one page, whose title repeats the error.
        assertEquals(1, failed.getCount());
        assertEquals(getString(R.string.could_not_retrieve_forecast), text(show(failed, 0), R.id.titleText));

        server = WeatherServer.fromFile("src/test/resources/weather/forecast.txt");
        server.start(0);
        try {
            // The recorded fields are reset so this load's results do not mix with the failed one.
            host.finished = 0;
            host.message = null;
            WeatherPagerAdapter hours = load(server.url(), 3);
            assertEquals(null, host.message);
            // A successful load clears the progress text to null.
            assertEquals(null, host.progress);
            // 24 pages here, one per hour; load passes resolution 3 in every case.
            assertEquals(24, hours.getCount());
            // this hour (US units here): rain 1.2 mm/h, 8 °C, wind 5 m/s gusting 9 -> umbrella, jacket, pants, shoes, scarf
            View page = show(hours, 0);
            for (int id : new int[]{R.id.umbrella, R.id.jacket, R.id.pants, R.id.shoes, R.id.scarf})
                assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
            for (int id : new int[]{R.id.raincoat, R.id.winterjacket, R.id.cap, R.id.gloves, R.id.sunglasses})
                assertEquals(View.GONE, page.findViewById(id).getVisibility());
            assertTrue(text(page, R.id.warning).contains("Wind warning"));
            // in 18 hours: clear, 8 °C, UV 3 -> sun cream (low)
            assertEquals(View.VISIBLE, show(hours, 18).findViewById(R.id.suncreaml).getVisibility());

            // compact: one page listing every hour as a row
            hours.showSettings.weatherCompact = true;
            // The changed setting shows up in the next fragment made, and its rows appear only
            // after the looper is idled.
            androidx.recyclerview.widget.RecyclerView rows = show(hours, 0).findViewById(R.id.recycler_view);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(24, rows.getAdapter().getItemCount());
            // 8 °C is 46.4 °F, shown rounded as 46°F.
            assertEquals("46°F", text(rows.getChildAt(0), R.id.maxTemp));

            // a place the server has no data for: the error message
            SavedLocation nowhere = new SavedLocation("Nowhere");
            nowhere.save(prefs, "Location");
            host.finished = 0;
            // Same running server, but this place yields the error message again.
            load(server.url(), 3);
            assertEquals(getString(R.string.could_not_retrieve_forecast), host.message);
        } finally {
            server.stop();
        }
        // the server down: the stored forecast, still current for Berlin, is shown
        berlin.save(prefs, "Location");
        host.finished = 0;
        // The stored forecast gives the full 24 pages and no error message.
        assertEquals(24, load(url, 3).getCount());
        assertEquals(null, host.message);
    }
}
