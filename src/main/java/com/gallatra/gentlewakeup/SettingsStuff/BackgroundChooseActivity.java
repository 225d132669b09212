/*
 * Builds a settings screen where the user picks a background theme from the preferences inflated
 * from pref_choose_background. For each theme, newThemeConfig makes a ThemeConfig with default
 * values and passes it to a set...Theme method. That method sets the theme's name and colors and
 * binds the config to its preference by key, adding an accent-colored badge to the preference's
 * icon. Every click ends in onThemeSelected, which either shows the locked notice or asks for
 * confirmation. On confirmation it stores the config in purchaseHelper.appSettings.theme and
 * finishes the screen.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.countdowns.R;

import app.main.AppHelper;
import app.settings.BaseBillingFragment;

import base.BaseSettingsActivity;
import h2.ThemeConfigCallback;
import h2.ThemeConfig;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import u2.ConfirmAction;

/**
 * Hosts a single ThemeChooserFragment, which holds all of the theme logic.
 */
public class BackgroundChooseActivity extends BaseSettingsActivity {

    /**
     * Back presses go through the base class goBack instead of the default Activity handling.
     */
    @Override
    public void onBackPressed() {
        super.goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachFragment(new ThemeChooserFragment(), savedInstanceState);
    }

    /**
     * Uses the context, activity and purchaseHelper fields inherited from BaseBillingFragment, so
     * they must be ready before onCreate runs the theme setup.
     */
    public static class ThemeChooserFragment extends BaseBillingFragment {

        @Override
        public void refreshUi() {

        }

        /**
         * Registers the preference as lockable, passing the current lock state from
         * AppHelper.isLocked, and routes its clicks to onThemeClick. The preference is
         * dereferenced without a check in applyIconOverlay, so every key passed here must exist in
         * the inflated XML.
         */
        void setupThemeItem (ThemeConfig config, Preference pref) {
            AppHelper.setupLockablePreference (pref, AppHelper.isLocked(context, config), context, activity, purchaseHelper, 901,
                    null, preference -> onThemeClick(config, preference)
            );
            applyIconOverlay (config, pref);
        }

        /**
         * Each call builds a new config, so no two themes share an instance, and the click lambdas
         * later capture their own copy. The set...Theme callback may override these defaults: for
         * example, sunrise sets both intensities to 0.5. With a null callback the config is simply
         * discarded.
         */
        void newThemeConfig (ThemeConfigCallback callback) {
            ThemeConfig config = new ThemeConfig();
            config.defaultStyle = true;
            config.customStyle = false;
            config.primaryIntensity = 1;
            config.secondaryIntensity = 1;
            if (callback!=null) callback.apply(config);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before the theme calls, because each of them looks up its preference with
            // findPreference. Without the inflated hierarchy that lookup returns null, and
            // applyIconOverlay then fails on getIcon.
            addPreferencesFromResource(R.xml.pref_choose_background);

            newThemeConfig(this::setSunriseTheme);
            newThemeConfig(this::setSunriseContrastTheme);
            newThemeConfig(this::setBlueTheme);
            newThemeConfig(this::setRiverTheme);
            newThemeConfig(this::setOceanTheme);

            newThemeConfig(this::setChristmasTheme);
            newThemeConfig(this::setChristmas2Theme);
            newThemeConfig(this::setEasterTheme);
            newThemeConfig(this::setRamadanTheme);

            newThemeConfig(this::setMountainLakeTheme);
            newThemeConfig(this::setAuroraTheme);
            newThemeConfig(this::setStarsTheme);
            newThemeConfig(this::setSeaTreeTheme);
            newThemeConfig(this::setPalmBeachTheme);
            newThemeConfig(this::setDesertTheme);
            newThemeConfig(this::setMeadowTheme);
            newThemeConfig(this::setHillsTheme);
            newThemeConfig(this::setForestTheme);
            newThemeConfig(this::setAutumnTheme);

            // Runs after every theme preference has been set up, so it sees the final lock and
            // click wiring.
            AppHelper.updateFeaturePreferences(this, context, purchaseHelper);
            refreshUi();
        }

        private void setSunriseTheme(ThemeConfig config) {
            config.name = "sunrise";
            config.defaultStyle = false;
            config.primaryIntensity = 0.5f;
            config.secondaryIntensity = 0.5f;
            // This path skips setupLockablePreference, so the lock is only checked later, when
            // onThemeSelected runs on click.
            setupThemePreference(context, "sunrise", config, preference -> onSunriseClick(config, preference));
        }

        private boolean onSunriseClick (ThemeConfig config, Preference preference) {
            return onThemeSelected(config);
        }

        /**
         * Looks up the preference under its own key, separate from config.name. Unlike sunrise, it
         * keeps the default intensities of 1.
         */
        private void setSunriseContrastTheme(ThemeConfig config) {
            config.name = "sunrise";
            config.defaultStyle = false;
            setupThemePreference(context, "sunriseContrast", config, preference -> onSunriseContrastClick(config, preference));
        }

        private boolean onSunriseContrastClick (ThemeConfig config, Preference preference) {
            return onThemeSelected(config);
        }

        private void setBlueTheme(ThemeConfig config) {
            config.name = "theme_blue";
            config.primaryColor = 0xFF93DBFF;
            // darkenColor lowers only the HSV value. 0xFF93DBFF has a value of 255/255 = 1.0,
            // which drops to 0.9, so each channel ends up at about 90% of its original value with
            // the same hue.
            config.secondaryColor = darkenColor(config.primaryColor, 0.1f);
            config.accentColor = 0xFF0067B2;

            setupThemePreference(context, config.name, config, preference -> onBlueThemeClick(config, preference));
        }

        private boolean onBlueThemeClick (ThemeConfig config, Preference preference) {
            return onThemeSelected(config);
        }

        private void setRiverTheme(ThemeConfig config) {
            config.name = "theme_river";

            // applyDefaultColors runs first because it overwrites accentColor and neutralColor.
            // Any accent or neutral set before it would be lost, while the ones set after it, as
            // in desert or easter, take precedence.
            applyDefaultColors(config);
            config.primaryColor = 0xFF00A7D3;
            config.secondaryColor = 0xFFD3AA00;

            setupThemeItem (config, findPreference(config.name));
        }

        private void setOceanTheme(ThemeConfig config) {
            config.name = "theme_ocean";

            // Sets all four colors itself instead of calling applyDefaultColors.
            config.primaryColor = 0xFF0086D3;
            config.secondaryColor = 0xFF008ED3;
            config.accentColor = 0xFFDEE548;
            config.neutralColor = 0xFFA0A0A0;

            setupThemeItem (config, findPreference("theme_ocean"));
        }

        private void setChristmasTheme(ThemeConfig config) {
            config.name = "theme_christmas";

            applyDefaultColors(config);
            config.primaryColor = 0xFFBC7450;
            config.secondaryColor = 0xFF43833B;

            setupThemeItem (config, findPreference(config.name));
        }

        private void setChristmas2Theme(ThemeConfig config) {
            config.name = "theme_christmas2";

            // defaultStyle is turned off here, while customStyle stays false from newThemeConfig.
            config.defaultStyle = false;
            config.primaryColor = 0xFF2B5994;
            config.secondaryColor = 0xFFC4CEDB;
            config.accentColor = 0xFF5F1F1F;
            config.neutralColor = 0xFF707070;

            setupThemeItem (config, findPreference("theme_christmas2"));
        }

        private void setEasterTheme(ThemeConfig config) {
            config.name = "theme_easter";

            applyDefaultColors(config);
            config.neutralColor= 0xFFD0D0D0;
            config.primaryColor = 0xFF74AF21;
            config.secondaryColor = 0xFF95AF24;

            setupThemeItem (config, findPreference(config.name));
        }

        private void setRamadanTheme(ThemeConfig config) {
            config.name = "theme_ramadan";

            // Only the primary intensity changes, so the secondary intensity stays at 1 from
            // newThemeConfig.
            config.primaryIntensity = 0.8f;

            config.primaryColor = 0xFFA8E4FF;
            config.secondaryColor = darkenColor(config.primaryColor, 0.1f);
            config.accentColor = 0xFF009300;

            setupThemeItem (config, findPreference(config.name));
        }

        private void setMountainLakeTheme(ThemeConfig config) {
            config.name = "theme_mountain_lake";

            applyDefaultColors(config);
            config.primaryColor = 0xFF0085A9;
            config.secondaryColor = 0xFF318631;

            setupThemeItem (config, findPreference(config.name));
        }

        private void setAuroraTheme(ThemeConfig config) {
            config.name = "theme_aurora";

            applyDefaultColors(config);
            config.primaryColor = 0xFF086CBC;
            config.secondaryColor = 0xFF0ABC74;

            setupThemeItem (config, findPreference(config.name));
        }

        private void setStarsTheme(ThemeConfig config) {
            config.name = "theme_stars";

            applyDefaultColors(config);
            config.primaryColor = 0xFF1F3E7E;
            config.secondaryColor = 0xFF335E88;
            config.neutralColor= 0xFFD0D0D0;

            setupThemeItem (config, findPreference(config.name));
        }

        private void setSeaTreeTheme(ThemeConfig config) {
            config.name = "theme_sea_tree";

            applyDefaultColors(config);
            config.primaryColor = 0xFF654C86;
            config.secondaryColor = 0xFFF7CBB4;

            setupThemeItem (config, findPreference(config.name));
        }

        private void setPalmBeachTheme(ThemeConfig config) {
            config.name = "theme_palm_beach";

            // Sets no neutralColor, so it keeps whatever value ThemeConfig starts with.
            config.accentColor = 0xFF864B31;
            config.primaryColor = 0xFF46A6CC;
            config.secondaryColor = 0xFFD9C483;

            setupThemeItem(config, findPreference("theme_palm_beach"));
        }

        private void setDesertTheme(ThemeConfig config) {
            config.name = "theme_desert";

            applyDefaultColors(config);
            config.primaryColor = 0xFF4CA6E5;
            config.secondaryColor = 0xFFF3C178;
            config.accentColor = 0xFF4D2C43;

            setupThemeItem (config, findPreference(config.name));
        }

        private void setMeadowTheme(ThemeConfig config) {
            config.name = "theme_meadow";

            config.defaultStyle = false;
            config.primaryColor = 0xFFFFFF8E;
            config.secondaryColor = 0xFF648931;
            config.accentColor = 0xFF120A34;
            config.neutralColor = 0xFF434343;

            setupThemeItem(config, findPreference("theme_meadow"));
        }

        private void setHillsTheme(ThemeConfig config) {
            config.name = "theme_hills";

            applyDefaultColors(config);
            config.primaryColor = 0xFF737492;
            config.secondaryColor = 0xFF6AB45F;

            setupThemeItem (config, findPreference(config.name));
        }

        private void setForestTheme(ThemeConfig config) {
            config.name = "theme_forest";

            applyDefaultColors(config);
            config.primaryColor = 0xFF8EB13B;
            config.secondaryColor = 0xFFB2813B;
            config.neutralColor= 0xFFD0D0D0;

            setupThemeItem (config, findPreference(config.name));
        }

        private void setAutumnTheme(ThemeConfig config) {
            config.name = "theme_autumn";

            applyDefaultColors(config);
            // applyDefaultColors does not touch defaultStyle, so this line has the same effect
            // before or after it.
            config.defaultStyle = false;
            config.primaryColor = 0xFFDE3B1C;
            config.secondaryColor = 0xFFDE791F;
            config.neutralColor= 0xFFD0D0D0;

            setupThemeItem (config, findPreference(config.name));
        }

        /**
         * Math.max clamps a negative value to 0, so the color is never brightened.
         */
        private int darkenColor (int color, float value) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            hsv [2] -= Math.max(value, 0);
            return Color.HSVToColor(hsv);
        }

        /**
         * The context parameter shadows the fragment field of the same name.
         */
        private void setupThemePreference(Context context, String key, ThemeConfig config, Preference.OnPreferenceClickListener onClick) {
            Preference preference = findPreference(key);
            applyIconOverlay(config, preference);
            AppHelper.setPreferenceClickListener(context, preference, onClick);
        }

        /**
         * Sets only accentColor and neutralColor; primaryColor and secondaryColor are left to the
         * caller.
         */
        private void applyDefaultColors(ThemeConfig config) {
            config.accentColor = 0xFFfafafa;
            config.neutralColor= 0xFFA0A0A0;
        }

        // Draws the theme's accent-tinted badge in the lower left corner of the preference icon
        private void applyIconOverlay (ThemeConfig config, Preference preference) {
            // A preference without an icon keeps no badge, and its click wiring is still set by
            // the caller.
            Drawable drawable = preference.getIcon();
            if (drawable == null) return;

            // Decodes and tints a new bitmap on every call, taking the badge color from
            // config.accentColor.
            Bitmap srcBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.two);
            Bitmap bitmap = AppHelper.tintBitmap(config.accentColor, srcBm);
            RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            bitmapDrawable.setCircular(true);
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {drawable, bitmapDrawable});
            // Layer 1 gets a top inset of icon height minus badge height, so its bottom edge lines
            // up with the icon's bottom. For example, a 96 px icon with a 32 px badge gives an
            // inset of 64.
            layerDrawable.setLayerInset(0, 0, 0, 0, 0);
            layerDrawable.setLayerInset(1, 0, (drawable.getIntrinsicHeight() - bitmapDrawable.getIntrinsicHeight()) , drawable.getIntrinsicWidth(), 0);
            preference.setIcon(layerDrawable);
        }

        /**
         * Writes the same config instance the click lambda captured into the settings object held
         * by purchaseHelper. The screen then finishes with an empty result string.
         */
        private void applyThemeSelection(ThemeConfig config) {
            purchaseHelper.appSettings.theme = config;
            finishWithResult("");
        }

        /**
         * The callback runs only from the positive button. Cancel, back, or a tap outside the
         * dialog, which is allowed because it is cancelable, close it without changing anything.
         */
        void showConfirmDialog (ConfirmAction callback) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.set_new_theme);
            builder.setCancelable(true);

            builder.setPositiveButton(
                    R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            callback.perform();
                        }
                    }
            );
            builder.setNegativeButton(
                    R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
            );

            AlertDialog alert = builder.create();
            alert.show();
        }

        private boolean onThemeClick(ThemeConfig config, Preference preference) {
            return onThemeSelected(config);
        }

        /**
         * Shared by every theme's click handler, whichever setup path it came from. Returning
         * false tells the Preference framework that the click was not consumed, so default
         * handling can continue.
         */
        public boolean onThemeSelected(ThemeConfig config) {
            // locked themes show a notice instead of being applied
            if(!AppHelper.isLocked(context, config)) {
                showConfirmDialog(() -> applyThemeSelection(config));
            } else {
                AppHelper.showLockedDialog(context);
            }
            return false;
        }
    }
}
