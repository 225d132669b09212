/*
 * Groups the night-mode options: flags, alpha, zoom and volume values, an icon file name, and a
 * nested DisplaySettings and SoundRecord. load and save mirror each other key for key. The plain
 * fields use fixed keys, while both nested objects get the postfix "_nightMode", so their keys
 * stay apart from copies stored under another postfix.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.SharedPreferences;

import playlist.SoundRecord;

import java.io.Serializable;

/**
 * Night mode settings; the sound and display settings are stored with the postfix "_nightMode"
 *
 */
public class NightModeSettings implements Serializable {
    public DisplaySettings displaySettings = new DisplaySettings();
    public SoundRecord sound = new SoundRecord(SoundRecord.ProviderType.INTERN, "waves", "", "soundAll");
    public boolean lightActive = true; // the light can be active or it can be turned off
    public boolean chargingAdvices = true;
    public boolean soundActive = true;
    public float infoAlpha = 0.25f;
    public float infoAlphaMoon = 0.5f;
    public boolean screenSaver = true;
    public float zoom = 0.85f;
    public float soundVolume = 0.3f;
    public boolean wrapText = false;
    String iconFile = "night_clock_only";


    /**
     * Each getter falls back to the field's current value, so a missing key keeps the initializer.
     * For example, zoom stays 0.85 when "nightModeZoom" was never saved. The nested display flags
     * are read from keys such as "showTime_nightMode".
     */
    public void load(SharedPreferences preferences) {
        lightActive = preferences.getBoolean("nightModeLightActive", lightActive);
        // This key has no nightMode prefix, unlike the keys around it, and save writes the same
        // bare name, so any rename must change both.
        chargingAdvices = preferences.getBoolean("chargingAdvices", chargingAdvices);
        infoAlpha = preferences.getFloat("infoAlphaNightMode", infoAlpha);
        infoAlphaMoon = preferences.getFloat("infoAlphaNightModeMoon", infoAlphaMoon);
        screenSaver = preferences.getBoolean("nightModeScreenSaver", screenSaver);
        zoom = preferences.getFloat("nightModeZoom", zoom);
        wrapText = preferences.getBoolean("nightModeWrapText", wrapText);
        soundActive = preferences.getBoolean("nightModeSoundActive", soundActive);
        sound.load(preferences, "_nightMode");
        soundVolume = preferences.getFloat("nightModeSoundVolume", soundVolume);
        displaySettings.load(preferences, "_nightMode");
        iconFile = preferences.getString("nightModeIconFile", iconFile);
    }

    /**
     * Writes under exactly the keys load reads, with the same postfix for the nested objects. The
     * caller owns the editor and must apply or commit it.
     */
    public void save(SharedPreferences.Editor edit) {
        edit.putBoolean("nightModeLightActive", lightActive);
        edit.putBoolean("chargingAdvices", chargingAdvices);
        edit.putFloat("infoAlphaNightMode", infoAlpha);
        edit.putFloat("infoAlphaNightModeMoon", infoAlphaMoon);
        edit.putBoolean("nightModeScreenSaver", screenSaver);
        edit.putFloat("nightModeZoom", zoom);
        edit.putBoolean("nightModeWrapText", wrapText);
        edit.putBoolean("nightModeSoundActive", soundActive);
        sound.save(edit, "_nightMode");
        edit.putFloat("nightModeSoundVolume", soundVolume);
        displaySettings.save(edit, "_nightMode");
        edit.putString("nightModeIconFile", iconFile);
    }

    @Override
    public String toString() {
        // Begins with ", " and appends displaySettings.toString, which also begins with ", ", so
        // the separators continue without a gap.
        return
                ", chargingAdvices=" + chargingAdvices +
                ", infoAlphaNightMode=" + infoAlpha +
                ", infoAlphaNightModeMoon=" + infoAlphaMoon +
                ", nightModeScreenSaver=" + screenSaver +
                ", nightModeZoom=" + zoom +
                ", nightModeWrapText=" + wrapText +
                ", nightModeSoundVolume=" + soundVolume +
                ", nightModeSoundActive=" + soundActive +
                ", nightModeLightActive=" + lightActive +
                displaySettings.toString() +
                sound.toString() +
                ", iconFile=" + iconFile;
    }
}
