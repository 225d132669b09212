/*
 * Lets the user tap once per breath to measure a breathing rate. The rate is written into either
 * the power-nap or the sleep-timer BreathSettings of an AppSettings passed in through the intent.
 * Each tap adds the interval since the previous tap, keeps the latest ten, and derives start and
 * end breaths per minute. onStart sends the changed settings back as the activity result.
 */
package com.gallatra.gentlewakeup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import breath.BreathSettings;

import app.main.AppHelper;

import app.settings.AppSettings;

import com.gallatra.countdowns.R;

import java.util.ArrayList;

public class QuickSleepSetup extends AppCompatActivity {


    /**
     * Deserialized from the intent, so edits reach the caller only through the result set in
     * onStart.
     */
    AppSettings settings;

    float brightness;

    boolean isPowerNap;

    /**
     * Milliseconds between consecutive taps, never more than ten entries.
     */
    ArrayList<Long> breathTimes = new ArrayList<>(0);
    /**
     * -1 means no tap has been recorded yet.
     */
    long lastBreathTime = -1;

    View timeOfDayFrame;
    TextView measuredBreaths;
    TextView startExplain;

    private void updateDisplay() {
        // After the first tap there is no interval yet, so a waiting message is shown instead of a
        // rate.
        if ((lastBreathTime > 0) && (breathTimes.size() == 0))
            measuredBreaths.setText(R.string.waiting_second_breath);
        else
            measuredBreaths.setText(String.format("%d %s", currentSettings().quickStartBreathsPerMinute, getString(R.string.breaths_per_minute)));
        startExplain.setText(String.format(getString(R.string.start_explain), currentSettings().quickEndBreathsPerMinute, currentSettings().durationMinutes));
    }

    public BreathSettings currentSettings() {
        // This flag decides which settings object every read and write in this activity targets.
        if (isPowerNap)
            return settings.powerNapSound;
        return settings.sleepTimerSound;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quicksleep_setup);

        settings = (AppSettings) getIntent().getSerializableExtra("appSettings");
        // The default comes from settings, so settings must be read before this line.
        brightness = getIntent().getFloatExtra("brightness", settings.infoAlpha);
        isPowerNap = getIntent().getBooleanExtra("isPowerNap", false);
        timeOfDayFrame = findViewById(R.id.timeOfDayMainFrame);
        measuredBreaths = (TextView) findViewById(R.id.measured_breaths);
        startExplain = (TextView) findViewById(R.id.start_explain);
        timeOfDayFrame.setAlpha(brightness);

        AppHelper.setupActivity(this);

        updateDisplay();
    }



    public void onDetermineBreath(View view) {
        long time;
        time = System.currentTimeMillis();

        // if deviation is too big, restart counting
        if ((lastBreathTime > 0) && (time - lastBreathTime > 20000)) {
            lastBreathTime = -1;
            breathTimes.clear();
        }

        if (lastBreathTime < 0)
            time = System.currentTimeMillis(); // on first breath keep this timestamp.
        else {
            if (breathTimes.size() >= 10)
                breathTimes.remove(0);
            breathTimes.add(time - lastBreathTime);

            // observe last 10 timestamps
            long sum = 0;
            for (long t : breathTimes)
                sum += t;

            // Example: intervals 4000, 4000 and 4000 give sum 12000 and 3*60000/12000 = 15 brpm;
            // Math.max(sum, 1) avoids dividing by zero.
            currentSettings().quickStartBreathsPerMinute = Math.min((int) ((breathTimes.size() * 60000) / Math.max(sum, 1)), 40); // restrict range between 1..40 brpm
            currentSettings().quickStartBreathsPerMinute = Math.max(currentSettings().quickStartBreathsPerMinute, 1);

            // Integer half of the start rate, raised to at least 1: 15 gives 7, and 1 gives 0,
            // which becomes 1.
            currentSettings().quickEndBreathsPerMinute = currentSettings().quickStartBreathsPerMinute / 2;
            currentSettings().quickEndBreathsPerMinute = Math.max(currentSettings().quickEndBreathsPerMinute, 1);

        }
        // Stored on every tap, including the first, so the next tap can measure an interval.
        lastBreathTime = time;
        updateDisplay();
    }

    public void onStart(View view) {
        Intent i = getIntent();
        // Reuses the launching intent to carry the modified settings back to the caller.
        i.putExtra("appSettings", settings);
        setResult(AppCompatActivity.RESULT_OK, i);
        finish();
    }


    /**
     * Opens a fixed survey form address through AppHelper.
     */
    public void onSurvey(View view) {
        AppHelper.openUrl(this, "https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/viewform?usp=sf_link");
    }

}
