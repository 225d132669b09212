package com.gallatra.gentlewakeup.WakeupShow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;

import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.location.SavedLocation;
import app.main.AppHelper;
import app.settings.AppSettings;
import app.showweather.WeatherService;
import countdown.CountdownConfig;
import weatherserver.WeatherServer;

/** Temporary: pictures of every page kind. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowLook {
    Application context = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = AppHelper.getAppPreferences(context);

    static CountdownConfig inMonths(int months, String text) {
        CountdownConfig config = new CountdownConfig("");
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MONTH, months);
        config.setDate(when);
        config.text = text;
        return config;
    }

    @Test
    public void look() throws Exception {
        SavedLocation berlin = new SavedLocation("Sunridge");
        berlin.location.setLatitude(52.52);
        berlin.location.setLongitude(13.405);
        berlin.displayName = "Berlin, DE";
        berlin.save(prefs, "Location");
        WeatherServer server = WeatherServer.fromFile("src/test/resources/weather/forecast.txt");
        server.start(0);
        prefs.edit().putString(WeatherService.URL_KEY, server.url()).commit();
        try {
            AppSettings settings = new AppSettings(context);
            settings.load(prefs);
            settings.purchaseSettings.countdowns.add(inMonths(2, "trip"));
            settings.purchaseSettings.countdowns.add(inMonths(3, "party"));
            AppHelper.saveAppSettings(context, settings);
            AlarmSettings alarm = new AlarmSettings();
            alarm.applyDefaults(context);
            alarm.forecastResolution = 1;
            android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
            AppHelper.startWakeupShow(a, settings, alarm);
            Intent intent = shadowOf(a).getNextStartedActivity();
            ActivityController<WakeupShow> c = Robolectric.buildActivity(WakeupShow.class, intent).setup();
            c.windowFocusChanged(true);
            WakeupShow show = c.get();
            for (int i = 0; i < 200 && show.waitingForInit; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("fragments " + show.fragments.size());
            int[] pages = {0, 1, 2, 8, 9};
            for (int p : pages) {
                show.viewPager.setCurrentItem(p, false);
                shadowOf(Looper.getMainLooper()).idle();
                View root = show.getWindow().getDecorView();
                System.out.println("---- page " + p + " " + show.fragments.get(p).getClass().getSimpleName());
                printTexts(show.fragments.get(p).getView(), "");
                root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
                root.layout(0, 0, root.getWidth(), root.getHeight());
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream("/tmp/show-page" + p + ".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        } finally {
            server.stop();
        }
    }

    static void printTexts(View view, String ind) {
        if (view == null) { System.out.println("null view"); return; }
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(ind + view.getResources().getResourceEntryName(view.getId() == -1 ? android.R.id.empty : view.getId()) + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i), ind + " ");
    }
}
