/*
 * Builds the general settings screen from the pref_general resource, hides some entries depending
 * on build flags, and binds the rest to fields of the shared purchaseHelper.appSettings object.
 * Each change listener writes the new value into that object and then calls finishPurchaseFlow; a
 * few also refresh widgets. Three sliders preview their value while dragging, and two of them can
 * drive the screen brightness through a BrightnessController that the host activity creates, saves
 * and assigns to the fragment. refreshUi rebuilds the summaries from the stored settings and runs
 * last in onCreate, after every field it reads has been looked up.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import app.audio.BrightnessController;
import camera.CameraInfo;
import camera.CameraInfoList;
import app.main.AppHelper;
import app.main.FloatCallback;
import app.settings.BaseBillingFragment;
import app.settings.SettingsActivity;
import slider.SliderListener;

import com.gallatra.countdowns.R;

import java.util.ArrayList;
import java.util.HashSet;

import net.jayschwa.android.preference.SliderPreference;

/**
 * Hosts the general settings fragment and owns the brightness controller's life cycle across
 * activity recreation.
 */
public class GeneralSettingsActivity extends SettingsActivity {

    /**
     * Kept so that onSaveInstanceState can reach the controller stored on the fragment.
     */
    GeneralSettingsFragment generalFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        generalFragment = new GeneralSettingsFragment();
        attachFragment(generalFragment, savedInstanceState);
        // The controller gets the same bundle that saveState writes into below. The fragment uses
        // it only inside slider and click callbacks, so assigning it after attachFragment is
        // enough for those callbacks to find it.
        generalFragment.brightnessController = new BrightnessController(
                this.getContentResolver(), this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Relies on onCreate having set generalFragment and its controller before any save can
        // happen.
        generalFragment.brightnessController.saveState(savedInstanceState);
    }

    /**
     * Fragment that maps each preference to one appSettings field, with listeners that write back
     * on change.
     */
    public static class GeneralSettingsFragment extends BaseBillingFragment {

        @Override
        public void refreshUi() {
            // The stored fraction is shown as a whole percent, for example infoAlpha 0.35 becomes
            // "35 %".
            infoAlphaSlider.setSummary(String.format("%.0f %%", purchaseHelper.appSettings.infoAlpha * 100));
            offAlphaSlider.setSummary(String.format("%.0f %%", purchaseHelper.appSettings.offAlpha * 100));
            minAlphaSlider.setSummary(String.format("%.0f %%",
                    purchaseHelper.appSettings.sliderMinAlpha * 100));
            // The summary is the switch's description followed, on a new line, by the text for its
            // current on or off state.
            String summary = context.getString(R.string.useDeviceBrightness) + ".\n";
            summary += purchaseHelper.appSettings.lightUseBrightness ?
                    context.getString(R.string.max_brightness_possible) :
                    context.getString(R.string.only_current_brightness);
            lightUseBrightnessPreference.setSummary(summary);

            // onCreate sets this field to null when the camera choice is removed, so the summary
            // is skipped in that case.
            if (flashCameraPreference != null) {
                // The summary is the display name whose index matches the stored camera id in the
                // parallel entry and value arrays.
                flashCameraPreference.setSummary(AppHelper.lookupEntryByValue(
                        purchaseHelper.appSettings.flashLightCameraId,
                        flashCameraPreference.getEntries(),
                        flashCameraPreference.getEntryValues()
                ));
            }

            // The sticky option can only be changed while OS notifications are switched on.
            stickyNotificationPreference.setEnabled(purchaseHelper.appSettings.osNotification);

            summary = context.getString(R.string.useSystemVolume) + ".\n";
            summary += purchaseHelper.appSettings.nightModeSoundUseSystemVolume ?
                    context.getString(R.string.max_sound_possible) :
                    context.getString(R.string.only_current_sound_possible);
            systemVolumePreference.setSummary(summary);

            // The stored whole-number percentage is formatted into the localized template.
            batteryLowPreference.setSummary(String.format(context.getString(R.string.switch_low_energy_alarm), purchaseHelper.appSettings.batteryLowPercentage));

            // Both multi-select summaries are built from the stored set and the preference's own
            // entries.
            alarmOffByPreference.setSummary(AppHelper.summarizeSelection(
                    purchaseHelper.appSettings.alarmOffBy, alarmOffByPreference));
            snoozeByPreference.setSummary(AppHelper.summarizeSelection(
                    purchaseHelper.appSettings.snoozeBy, snoozeByPreference));
        }

        /**
         * These fields stay non-null even after an entry is removed from the tree for a premium or
         * pro build, so refreshUi can still set summaries on them. flashCameraPreference is the
         * only field that is set back to null.
         */
        Preference removeAdsPreference;
        SwitchPreference systemVolumePreference;
        SwitchPreference autoHidePreference;
        SwitchPreference show24hoursPreference;
        SwitchPreference osNotificationPreference;
        SwitchPreference stickyNotificationPreference;
        ListPreference flashCameraPreference;
        SwitchPreference lightUseBrightnessPreference;
        Preference batteryLowPreference;
        MultiSelectListPreference snoozeByPreference;
        MultiSelectListPreference alarmOffByPreference;

        SliderPreference infoAlphaSlider;
        SliderPreference offAlphaSlider;
        SliderPreference minAlphaSlider;

        /**
         * Set by the host activity after the fragment is attached; it is read only inside the
         * brightness-related slider callbacks.
         */
        public BrightnessController brightnessController;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Every key looked up below must exist in this resource, because findPreference
            // returns null for an unknown key and the results are used without a check.
            addPreferencesFromResource(R.xml.pref_general);

            // Read once and reused for the clock info, 24-hour and minimum-alpha entries.
            boolean premium = AppHelper.isPremiumBuild();

            final MultiSelectListPreference clockInfoPreference =
                    (MultiSelectListPreference) findPreference("clockInfo");
            // The value is loaded before the premium check, so it is set even on an entry that is
            // then removed.
            clockInfoPreference.setValues(purchaseHelper.appSettings.generalSettings.getValues());
            if (premium) {
                //hide it if premium is available
                AppHelper.removePreferenceFromTree(this, clockInfoPreference);
            } else {
                clockInfoPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        @SuppressWarnings("unchecked")
                        HashSet<String> generalSettings = (HashSet<String>) newValue;
                        // The selected set replaces the stored values. Widgets are then refreshed
                        // so that they show the new selection.
                        purchaseHelper.appSettings.generalSettings.setValues(generalSettings);
                        finishPurchaseFlow();
                        AppHelper.refreshWidgets(context);
                        return true;
                    }
                });
            }

            show24hoursPreference = (SwitchPreference) findPreference("show24hours");
            show24hoursPreference.setChecked(purchaseHelper.appSettings.show24hours);
            if (premium) AppHelper.removePreferenceFromTree(this, show24hoursPreference);
            else
                show24hoursPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The switch delivers a Boolean, which is unboxed into the settings field.
                        purchaseHelper.appSettings.show24hours = (Boolean) newValue;
                        finishPurchaseFlow();
                        AppHelper.refreshWidgets(context);
                        return true;
                    }
                });

            infoAlphaSlider = (SliderPreference) findPreference("infoAlpha");
            infoAlphaSlider.b(0.1f);
            infoAlphaSlider.d(purchaseHelper.appSettings.infoAlpha);
            // While dragging, the progress fraction is used directly as an alpha value, so 0.4
            // shows the preview at 40 percent opacity.
            infoAlphaSlider.n = new SliderListener() {
                @Override
                public void onSliderChanged(SeekBar bar, float progress, boolean fromUser, View slidingView) {
                    infoAlphaSlider.q.setAlpha(progress);
                }

                @Override
                public void onStopTracking() {
                }
            };
            infoAlphaSlider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The slider reports its value as a Float fraction, which is stored unchanged.
                    purchaseHelper.appSettings.infoAlpha = (Float) newValue;
                    finishPurchaseFlow();
                    AppHelper.refreshWidgets(context);
                    return true;
                }
            });
            infoAlphaSlider.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A click resets the preview to the saved alpha, so it starts from the stored
                    // value and not from an earlier drag that was never saved.
                    infoAlphaSlider.q.setAlpha(purchaseHelper.appSettings.infoAlpha);
                    return true;
                }
            });

            offAlphaSlider = (SliderPreference) findPreference("offAlpha");
            offAlphaSlider.b(0.1f);
            offAlphaSlider.d(purchaseHelper.appSettings.offAlpha);
            offAlphaSlider.n = new SliderListener() {
                @Override
                public void onSliderChanged(SeekBar bar, float progress, boolean fromUser, View slidingView) {
                    // The progress fraction is mapped to a 0 to 255 grey by truncation. For
                    // example, 0.5 gives 127.5, then 127, then rgb(127,127,127), and 1.0 gives
                    // white. When lightUseBrightness is on, the same 0 to 255 value is also
                    // applied live as the screen brightness.
                    int grey = (int) (progress * 255.0);
                    slidingView.setBackgroundColor(Color.rgb(grey, grey, grey));
                    if (purchaseHelper.appSettings.lightUseBrightness)
                        brightnessController.setSystemBrightness(grey);
                }

                @Override
                public void onStopTracking() {
                    // At the end of a drag, the brightness saved by the click listener is restored
                    // and control is released. This pairs with storeAndControlBrightness below,
                    // and without it the screen would stay at the last dragged level.
                    if (purchaseHelper.appSettings.lightUseBrightness) {
                        brightnessController.setSystemBrightness(brightnessController.getSavedBrightness());
                        brightnessController.uncontrolBrightness();
                    }
                }
            };
            offAlphaSlider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    purchaseHelper.appSettings.offAlpha = (Float) newValue;
                    // The derived brightness is rounded, while the preview grey is truncated. For
                    // example, 0.5 gives Math.round(127.5) = 128 here but 127 in the preview.
                    // Math.round on a double returns a long, hence the int cast.
                    purchaseHelper.appSettings.offBrightness =
                            (int) Math.round(purchaseHelper.appSettings.offAlpha * 255.0);
                    finishPurchaseFlow();
                    return true;
                }
            });
            offAlphaSlider.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A click repaints the preview in the saved grey before any drag starts.
                    int grey = (int) (purchaseHelper.appSettings.offAlpha * 255.0);
                    offAlphaSlider.q.setBackgroundColor(Color.rgb(grey, grey, grey));
                    // The current brightness is stored and control taken, as on the lamp screen, so
                    // the end of a drag can put it back.
                    if (purchaseHelper.appSettings.lightUseBrightness) brightnessController.storeAndControlBrightness();
                    return true;
                }
            });

            minAlphaSlider = (SliderPreference) findPreference("sliderMinAlpha");
            // The value is loaded before the premium check, as with the clock info entry above.
            minAlphaSlider.d(purchaseHelper.appSettings.sliderMinAlpha);
            if (premium) {
                //hide it if premium is available
                AppHelper.removePreferenceFromTree(this, minAlphaSlider);
            } else {
                minAlphaSlider.n = new SliderListener() {
                    @Override
                    public void onSliderChanged(SeekBar bar, float progress, boolean fromUser, View slidingView) {
                        // Uses the same truncating 0 to 255 grey mapping as the off slider, but it
                        // never touches the system brightness.
                        int grey = (int) (progress * 255.0);
                        slidingView.setBackgroundColor(Color.rgb(grey, grey, grey));
                    }

                    @Override
                    public void onStopTracking() {
                    }
                };
                minAlphaSlider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        purchaseHelper.appSettings.sliderMinAlpha = (Float) newValue;
                        finishPurchaseFlow();

                        return true;
                    }
                });
                minAlphaSlider.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        int grey = (int) (purchaseHelper.appSettings.sliderMinAlpha * 255.0);
                        minAlphaSlider.q.setBackgroundColor(Color.rgb(grey, grey, grey));
                        return true;
                    }
                });
            }

            flashCameraPreference = (ListPreference) findPreference("flashLightCameraId");

            CameraInfoList cams = CameraInfoList.load(context);
            // The camera choice is removed when there are zero or one cameras, or in a pro build.
            // Nulling the field afterwards is what tells refreshUi to skip its summary.
            if (cams.cameras.size() <= 1 || AppHelper.isProBuild()) {
                getPreferenceScreen().removePreference(flashCameraPreference);
                flashCameraPreference = null;
            } else {
                {
                    // Both lists are filled in the same loop, so the display name at each index
                    // belongs to the id at that same index, which is how ListPreference pairs
                    // entries with values.
                    ArrayList<String> entries = new ArrayList<>();
                    ArrayList<String> values = new ArrayList<>();
                    for (CameraInfo camera : cams.cameras) {
                        entries.add(camera.name);
                        values.add(camera.id);
                    }
                    flashCameraPreference.setEntries(
                            entries.toArray(new CharSequence[entries.size()])
                    );
                    flashCameraPreference.setEntryValues(
                            values.toArray(new CharSequence[values.size()])
                    );
                    // Preselects the stored camera id among the values that were just set.
                    flashCameraPreference.setValue(purchaseHelper.appSettings.flashLightCameraId);
                }
                flashCameraPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        purchaseHelper.appSettings.flashLightCameraId = (String) newValue;
                        finishPurchaseFlow();
                        return true;
                    }
                });
            }

            osNotificationPreference = (SwitchPreference) findPreference("osNotification");
            // The sticky switch's enabled state depends on this value and is set in refreshUi.
            osNotificationPreference.setChecked(purchaseHelper.appSettings.osNotification);
            osNotificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    purchaseHelper.appSettings.osNotification = (Boolean) newValue;
                    finishPurchaseFlow();
                    return true;
                }
            });

            stickyNotificationPreference = (SwitchPreference) findPreference("osNotificationSticky");
            stickyNotificationPreference.setChecked(purchaseHelper.appSettings.osNotificationSticky);
            stickyNotificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    purchaseHelper.appSettings.osNotificationSticky = (Boolean) newValue;
                    finishPurchaseFlow();
                    return true;
                }
            });

            autoHidePreference = (SwitchPreference) findPreference("autoHideButtons");
            autoHidePreference.setChecked(purchaseHelper.appSettings.autoHideButtons);
            autoHidePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    purchaseHelper.appSettings.autoHideButtons = (Boolean) newValue;
                    finishPurchaseFlow();
                    return true;
                }
            });

            lightUseBrightnessPreference = (SwitchPreference) findPreference("lightUseBrightness");
            // In a pro build the switch is removed from the tree; otherwise it is first loaded
            // with the stored value. The change listener is attached in both cases.
            if (AppHelper.isProBuild()) AppHelper.removePreferenceFromTree(this, lightUseBrightnessPreference);
            else {
                lightUseBrightnessPreference.setChecked(purchaseHelper.appSettings.lightUseBrightness);
            }
            lightUseBrightnessPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    purchaseHelper.appSettings.lightUseBrightness = (Boolean) newValue;
                    finishPurchaseFlow();
                    return true;
                }
            });

            systemVolumePreference = (SwitchPreference) findPreference("soundUseSystemVolume");
            // Removed from the tree when isPremiumBuildCheck is true; otherwise loaded from and
            // written to nightModeSoundUseSystemVolume.
            if (AppHelper.isPremiumBuildCheck()) AppHelper.removePreferenceFromTree(this, systemVolumePreference);
            else {
                systemVolumePreference.setChecked(purchaseHelper.appSettings.nightModeSoundUseSystemVolume);
                systemVolumePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        purchaseHelper.appSettings.nightModeSoundUseSystemVolume = (Boolean) newValue;
                        finishPurchaseFlow();
                        return true;
                    }
                });
            }

            // Pro builds drop the whole notification entry.
            if (AppHelper.isProBuild()) {
                Preference notificationPref = findPreference("notification");
                AppHelper.removePreferenceFromTree(this, notificationPref);
            }
            removeAdsPreference = findPreference("removeAds");
            // If discount access already covers the no-ads product, the whole ad category is
            // dropped. Otherwise the remove-ads item is bound to the purchase flow: a tap opens the
            // premium screen while the no-ads product is not owned.
            if (purchaseHelper.appSettings.hasDiscountAccess(purchaseHelper.appSettings.noAdsProduct.productId, AppHelper.getAppPreferences(context))) {
                getPreferenceScreen().removePreference(findPreference("adCategory"));
            } else {
                AppHelper.showSoundPicker(removeAdsPreference, this, context, activity, purchaseHelper,
                        purchaseHelper.appSettings.noAdsProduct, 901, null, new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // owned: nothing is left to buy
                                return true;
                            }
                        });
            }

            batteryLowPreference = findPreference("batteryLowPercentage");
            // Opens a number dialog that is prefilled with the current percentage. Returning false
            // reports the click as not handled.
            batteryLowPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.showNumberInputDialog(
                            context, context.getString(R.string.enter_number),
                            String.valueOf(purchaseHelper.appSettings.batteryLowPercentage),
                            false, false, new FloatCallback() {
                                @Override
                                public void onNumberEntered(float value) {
                                    // The entered float is rounded to a whole percent, for example
                                    // 14.6 becomes 15 and 14.4 becomes 14. Math.round on a float
                                    // already returns an int.
                                    purchaseHelper.appSettings.batteryLowPercentage = Math.round(value);
                                    finishPurchaseFlow();
                                }
                            }
                    );
                    return false;
                }
            });

            alarmOffByPreference = (MultiSelectListPreference) findPreference("alarmOffBy");
            // The stored set is loaded before the listener is attached.
            alarmOffByPreference.setValues(purchaseHelper.appSettings.alarmOffBy);
            AppHelper.showSoundPicker(alarmOffByPreference, this, context, activity, purchaseHelper,
                    purchaseHelper.appSettings.alarmProduct,
                    901, new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            @SuppressWarnings("unchecked")
                            HashSet<String> selection = (HashSet<String>) newValue;
                            // An empty selection is refused: a dialog asks for at least one
                            // option, and returning false keeps the preference's previous values,
                            // so this listener never stores an empty set.
                            if (selection.isEmpty()) {
                                AppHelper.showInfoDialog(context.getString(R.string.select_one_option), context);
                                return false;
                            }
                            // The selected set object itself is stored in the settings.
                            purchaseHelper.appSettings.alarmOffBy = selection;
                            finishPurchaseFlow();
                            return true;
                        }
                    }, null);

            snoozeByPreference = (MultiSelectListPreference) findPreference("snoozeBy");
            // Same rules as the alarm-off selection: it is loaded from settings and an empty set
            // is refused.
            snoozeByPreference.setValues(purchaseHelper.appSettings.snoozeBy);
            AppHelper.showSoundPicker(snoozeByPreference, this, context, activity, purchaseHelper,
                    purchaseHelper.appSettings.alarmProduct,
                    901, new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            @SuppressWarnings("unchecked")
                            HashSet<String> selection = (HashSet<String>) newValue;
                            if (selection.isEmpty()) {
                                AppHelper.showInfoDialog(context.getString(R.string.select_one_option), context);
                                return false;
                            }
                            purchaseHelper.appSettings.snoozeBy = selection;
                            finishPurchaseFlow();
                            return true;
                        }
                    }, null);

            // Pro builds drop the disable-methods entry.
            if (AppHelper.isProBuild()) {
                Preference disableMethodsCategory = findPreference("disableMethods");
                AppHelper.removePreferenceFromTree(this, disableMethodsCategory);
            }

            PreferenceCategory expertSettings = (PreferenceCategory) findPreference("expertSettings");
            // The expert category is removed only when both the pro check and the premium check
            // are true.
            if (AppHelper.isProBuild() && AppHelper.isPremiumBuildCheck())
                AppHelper.removePreferenceFromTree(this, expertSettings);

            // Must run last, because it reads every preference field assigned above.
            refreshUi();
        }

    }
}
