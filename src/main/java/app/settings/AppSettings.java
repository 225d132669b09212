/*
 * Holds user preferences together with the catalog of in-app products, bundles and subscriptions,
 * and answers whether a product may be used. The constructor builds each product from a localized
 * title, groups the products into bundles and lookup lists, and sets the defaults that need a
 * Context. load and save map each field to a SharedPreferences key and give nested settings their
 * own key suffixes, so the two methods must stay in step. Access checks first strip a discount
 * suffix from the id. They then combine per-item unlock flags, subscriptions, bundles, grants for
 * older installs and a time-limited test.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.format.DateFormat;

import app.main.AppHelper;
import app.main.InAppInfo;
import app.main.ProductBundle;
import app.weather.WeatherSettings;
import com.gallatra.countdowns.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.DisplaySettings;
import com.gallatra.gentlewakeup.SettingsStuff.NightModeSettings;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutSettings;
import countdown.CountdownData;
import breath.BreathSettings;
import i2.WorkoutItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Serializable so a whole instance can travel in an Intent extra or a saved Bundle, as AppState
 * does; every non-transient field type must therefore be serializable too, or writing it throws
 * NotSerializableException.
 */
public class AppSettings implements Serializable {

    // general settings
    public DisplaySettings generalSettings = new DisplaySettings();

    // show 24 hours on the clock
    public boolean show24hours = true;

    // use an OS notification
    public boolean osNotification = true;

    // should the OS notification be 'sticky'
    public boolean osNotificationSticky = false;

    // automatically hide buttons
    public boolean autoHideButtons = true;

    // text color
    public int textColor = Color.argb(128, 255, 0, 0);

    // alpha of the info area while the wakeup is shown
    public float infoAlphaWakeupShow = 1.0f;

    // alpha of the info area
    public float infoAlpha = 0.5f;

    // speed of the lamp ramp
    public int rampLampSpeed = 6;

    // maximum change speed of the light brightness
    public int lightMaxChangeSpeed = 8;

    // maximum change speed of the sound volume
    public float soundMaxChangeSpeed = 3.0f;

    // defines the brightness of the controlled light when it is used
    public float lightAlpha = 1.0f;

    // defines the brightness of the controlled light when it is off
    public float offAlpha = 0.5f;

    // use the brightness setting of the light; off by default in pro builds
    public boolean lightUseBrightness = !AppHelper.isProBuild();
    // light brightness value while the light is used
    public int lightBrightness = 255;
    // light brightness value when the light is off
    public int offBrightness = 10;

    // camera id used for the flash light
    public String flashLightCameraId = "";

    // background theme picked on the background screen
    public h2.ThemeConfig theme;

    // whether the test extension has been taken
    public boolean testExtensionTaken = false;

    // battery level in percent that counts as low
    public int batteryLowPercentage = 5;

    // minimum alpha of the slider
    public float sliderMinAlpha = 0.2f;

    // region specific settings
    public WeatherSettings regionSettings;

    // skip time stamp
    public long skipTimeStamp = 0;

    // minutes to shift the internal time
    public int shiftMinutes;

    // should the night mode sound use the system volume to play the sound
    public boolean nightModeSoundUseSystemVolume = true;

    // settings for the night mode
    public NightModeSettings nightModeSettings = new NightModeSettings();

    // settings for the workout
    public WorkoutSettings workoutSettings = new WorkoutSettings();

    /**
     * Sound settings for the sleep timer and the power nap; both are created in the constructor
     * and are stored under the suffixes _sleepTimer and _powerNap.
     */
    public BreathSettings sleepTimerSound;
    public String sleepTimerWhenFinished = "displayOff";

    public BreathSettings powerNapSound;

    /**
     * Persisted with the key suffix _powerNapWakeup in both load and save.
     */
    public AlarmSettings alarmSettings = new AlarmSettings();

    /**
     * Default ways to stop and to snooze an alarm, as string tokens; load replaces these whole
     * sets with any stored set, so the defaults apply only while nothing has been saved.
     */
    public Set<String> alarmOffBy = new HashSet<>(Arrays.asList("slider_on_screen"));
    public Set<String> snoozeBy = new HashSet<>(Arrays.asList("screen_touch","screen_off_button","shake_device","volume_button"));

    /**
     * Gets its defaults from applyDefaults in the constructor and is loaded and saved with the
     * rest of the settings.
     */
    public CountdownData purchaseSettings = new CountdownData();

    /**
     * Lists the single products that getIncludedProductsText walks through; the two subscription
     * products are kept apart in subscriptionProducts and are not in this list.
     */
    public ArrayList<InAppInfo> allProducts;
    public InAppInfo alarmProduct;
    public InAppInfo sleepTimerProduct;
    public InAppInfo nightModeProduct;
    public InAppInfo powerNapProduct;
    public InAppInfo weatherProduct;

    public InAppInfo countdownsProduct;
    public InAppInfo workoutsProduct;
    public InAppInfo noAdsProduct;
    public InAppInfo softLightProduct;

    /**
     * Bundles checked by isInBundleUnlocked; a bundle is unlocked through the same unlocked_ key
     * scheme as a single product, using its bundleId.
     */
    public ArrayList<ProductBundle> allBundles;
    public ProductBundle wakeupBundle;
    public ProductBundle sleepBundle;
    public ProductBundle nightBundle;
    public ProductBundle goodMorningBundle;
    public ProductBundle nightDayBundle;

    /**
     * Equals toDiscountKey applied to the subscription product id, that is
     * "gentlewakeup.subscription" followed by ".auto_discount".
     */
    public final String subscriptionDiscountId = "gentlewakeup.subscription.auto_discount";
    public final String subscriptionOnlyDiscountId = "gentlewakeup.subscription_only.auto_discount";
    /**
     * Suffix that marks a discounted variant of a product id; baseProductId strips it, so a
     * discounted purchase reads and writes the same keys as the regular one.
     */
    final String discountSuffix = ".auto_discount";
    public InAppInfo subscriptionProduct;
    public InAppInfo subscriptionOnlyProduct;
    public ArrayList<InAppInfo> subscriptionProducts;

    /**
     * Lookup lists used only by hasAnyAccess, for grants that do not come from buying the item
     * itself.
     */
    ArrayList<InAppInfo> nightDayProducts;
    ArrayList<InAppInfo> weatherBundledProducts;

    /**
     * Needs a Context for string and array resources and for the device's 24-hour setting; call
     * load afterwards to overlay stored values, because load falls back to the values set here.
     */
    public AppSettings(Context context)
    {
        alarmProduct = new InAppInfo("gentlewakeup.alarm",context.getString(R.string.alarms));
        sleepTimerProduct = new InAppInfo("gentlewakeup.sleeptimer",context.getString(R.string.sleep_timer));
        nightModeProduct = new InAppInfo("gentlewakeup.nightmode", context.getString(R.string.night_clock));
        powerNapProduct = new InAppInfo("gentlewakeup.powernap",context.getString(R.string.power_nap));
        weatherProduct = new InAppInfo("gentlewakeup.weather", context.getString(R.string.weather_forecast));

        countdownsProduct = new InAppInfo("gentlewakeup.countdowns", context.getString(R.string.countdowns));
        workoutsProduct = new InAppInfo("gentlewakeup.workouts", context.getString(R.string.workouts));
        noAdsProduct = new InAppInfo("gentlewakeup.noads", context.getString(R.string.remove_ads));
        softLightProduct = new InAppInfo("gentlewakeup.softlight", context.getString(R.string.soft_light));

        // The order of additions here is the order of the lines in getIncludedProductsText.
        allProducts = new ArrayList<>();
        allProducts.add(alarmProduct);
        allProducts.add(sleepTimerProduct);
        allProducts.add(nightModeProduct);
        allProducts.add(powerNapProduct);
        allProducts.add(weatherProduct);
        allProducts.add(noAdsProduct);
        allProducts.add(softLightProduct);

        allProducts.add(countdownsProduct);
        allProducts.add(workoutsProduct);

        // Bundles hold the same InAppInfo instances as allProducts, and containsProduct matches
        // them by productId.
        wakeupBundle = new ProductBundle("gentlewakeup.bundle_alarms_noads", context.getString(R.string.wakeup_bundle));
        wakeupBundle.products.add(alarmProduct);
        wakeupBundle.products.add(noAdsProduct);

        goodMorningBundle = new ProductBundle("gentlewakeup.bundle_alarms_noads_weather", context.getString(R.string.good_morning_bundle));
        goodMorningBundle.products.add(alarmProduct);
        goodMorningBundle.products.add(weatherProduct);
        goodMorningBundle.products.add(noAdsProduct);
        goodMorningBundle.products.add(countdownsProduct);
        goodMorningBundle.products.add(workoutsProduct);

        sleepBundle = new ProductBundle("gentlewakeup.bundle_sleep", context.getString(R.string.sleep_bundle));
        sleepBundle.products.add(sleepTimerProduct);
        sleepBundle.products.add(powerNapProduct);
        sleepBundle.products.add(noAdsProduct);

        nightBundle = new ProductBundle("gentlewakeup.bundle_night", context.getString(R.string.night_bundle));
        nightBundle.products.add(nightModeProduct);
        nightBundle.products.add(softLightProduct);
        nightBundle.products.add(noAdsProduct);

        // Contains all nine single products.
        nightDayBundle = new ProductBundle("gentlewakeup.features_bundle_1",context.getString(R.string.night_day_bundle));
        nightDayBundle.products.add(alarmProduct);
        nightDayBundle.products.add(sleepTimerProduct);
        nightDayBundle.products.add(nightModeProduct);
        nightDayBundle.products.add(powerNapProduct);
        nightDayBundle.products.add(weatherProduct);
        nightDayBundle.products.add(softLightProduct);
        nightDayBundle.products.add(noAdsProduct);
        nightDayBundle.products.add(countdownsProduct);
        nightDayBundle.products.add(workoutsProduct);

        allBundles = new ArrayList<>();
        allBundles.add(wakeupBundle);
        allBundles.add(goodMorningBundle);
        allBundles.add(sleepBundle);
        allBundles.add(nightBundle);
        allBundles.add(nightDayBundle);

        // Products granted to installs whose first version number is below 270; see hasAnyAccess.
        weatherBundledProducts = new ArrayList<>();
        weatherBundledProducts.add(weatherProduct);
        weatherBundledProducts.add(softLightProduct);

        // Products granted by the plain "unlocked" preference flag in hasAnyAccess; no-ads,
        // countdowns and workouts are left out.
        nightDayProducts = new ArrayList<>();
        nightDayProducts.add(alarmProduct);
        nightDayProducts.add(sleepTimerProduct);
        nightDayProducts.add(nightModeProduct);
        nightDayProducts.add(powerNapProduct);
        nightDayProducts.add(weatherProduct);
        nightDayProducts.add(softLightProduct);

        // Kept out of allProducts; hasAnyAccess treats either subscription as unlocking every
        // product id.
        subscriptionProduct = new InAppInfo("gentlewakeup.subscription", context.getString(R.string.updates_included));
        subscriptionOnlyProduct = new InAppInfo("gentlewakeup.subscription_only", context.getString(R.string.unlock_all_features));
        subscriptionProducts = new ArrayList<>();
        subscriptionProducts.add(subscriptionProduct);
        subscriptionProducts.add(subscriptionOnlyProduct);

        // Picks fixed entries by index from resource arrays. soundNaturalSleepEntries needs at
        // least two entries and the two workout category arrays at least 21, or construction
        // throws ArrayIndexOutOfBoundsException. Reordering those arrays changes these defaults.
        powerNapSound = new BreathSettings("waves", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1],"power_nap_birds");
        sleepTimerSound = new BreathSettings("owl", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[0],"sleep_timer_nature");
        workoutSettings.quickStartWorkout = new WorkoutItem(context.getResources().getStringArray(R.array.workout_stretch_bedValues)[0],
                context.getResources().getStringArray(R.array.workoutCategoryValues)[20],
                context.getResources().getStringArray(R.array.workoutCategoryEntries)[20],0);

        // Replaces the field default with the device's 24-hour setting; a stored show24hours value
        // still wins once load runs.
        show24hours = DateFormat.is24HourFormat(context);

        // Region settings are keyed on the country code of the default locale.
        regionSettings = new WeatherSettings(context, Locale.getDefault().getCountry());
        sleepTimerSound.title = context.getString(R.string.sleep_timer);
        powerNapSound.title = context.getString(R.string.power_nap);
        alarmSettings.applyQuickDefaults(context);
        purchaseSettings.applyDefaults(context);
        // These assignments override the field initializers, so a fresh instance starts with
        // offAlpha 1.0 and infoAlpha 0.8 rather than the 0.5 on both declarations.
        offAlpha = 1.0f;
        infoAlpha = 0.8f;
    }

    /**
     * Example: "gentlewakeup.alarm" becomes "gentlewakeup.alarm.auto_discount".
     */
    public String toDiscountKey(String originalId)
    {
        return originalId + discountSuffix;
    }

    /**
     * Throws NullPointerException on a null id, and so do the methods that pass ids through it.
     */
    public boolean isDiscountId(String productId)
    {
        return productId.endsWith(discountSuffix);
    }

    /**
     * Only the queried id is stripped, while list entries are compared as stored; the catalog
     * lists hold ids without the suffix. So "gentlewakeup.weather.auto_discount" matches
     * weatherProduct.
     */
    public boolean containsProduct(ArrayList<InAppInfo> products, String productId)
    {
        productId = baseProductId(productId);
        for(InAppInfo product : products) if(product.productId.equals(productId)) return true;
        return false;
    }

    public boolean bundleContainsProduct(ProductBundle bundle, String productId)
    {
        return containsProduct( bundle.products,productId);
    }

    /**
     * Here each list entry is stripped but productId is compared as given, so pass a base id: a
     * productId that still carries the suffix never matches.
     */
    public boolean listContainsProduct(List<String> list, String productId)
    {
        for(String s : list) if(baseProductId(s).equals(productId)) return true;
        return false;
    }

    /**
     * Only stages the value on the editor, so the caller must apply or commit it. A discounted id
     * writes the same unlocked_ key as its base id.
     */
    public void setUnlocked(String productId, SharedPreferences.Editor editor, boolean isPurchased)
    {
        editor.putBoolean("unlocked_"+baseProductId(productId),isPurchased);
    }

    /**
     * A missing key reads as locked.
     */
    public boolean isUnlocked(String productId, SharedPreferences preferences)
    {
        return preferences.getBoolean("unlocked_"+baseProductId(productId),false);
    }

    /**
     * Returns 0 when no discount date is stored, which isDiscountedToday treats as no discount.
     */
    public long getDiscountDate(String productId, SharedPreferences preferences)
    {
        return preferences.getLong("discountDate_"+baseProductId(productId),0);
    }

    public void setTestEndDate(String productId, SharedPreferences.Editor editor, long testEndDate)
    {
        editor.putLong("testEndDate_"+baseProductId(productId),testEndDate);
    }

    /**
     * Caps the stored end at now plus 31 days. The (long) cast makes the multiplication use long
     * arithmetic: 31 × 86,400,000 = 2,678,400,000, which exceeds Integer.MAX_VALUE. A missing key
     * gives 0, which makes isTestActive false.
     */
    public long getTestEndDate(String productId, SharedPreferences preferences)
    {
        long value = preferences.getLong("testEndDate_"+baseProductId(baseProductId(productId)),0);
        return Math.min(System.currentTimeMillis()+(long)(31)*(24*60*60*1000), value);
    }

    /**
     * Example: "gentlewakeup.alarm.auto_discount" minus its 14-character suffix gives
     * "gentlewakeup.alarm"; ids without the suffix come back unchanged.
     */
    public String baseProductId(String productId)
    {
        return isDiscountId(productId) ? productId.substring(0,productId.length()-discountSuffix.length()) : productId;
    }

    /**
     * True while less than one full day separates now from the stored date, because toDays
     * truncates. After 23 hours it gives 0 and true; after 25 hours it gives 1 and false. A date
     * less than a day in the future also truncates to 0.
     */
    public boolean isDiscountedToday(String productId, SharedPreferences preferences)
    {
        long discountDate = getDiscountDate(productId,preferences);
        if(discountDate>0) {
            long gmDiff = System.currentTimeMillis()-discountDate;
            long numDays = TimeUnit.MILLISECONDS.toDays(gmDiff);
            return numDays==0;
        }
        return false;
    }

    /**
     * Builds the pattern "HH:mm" when show24hours is set, otherwise "h:mm a".
     */
    public String getTimeFormat()
    {
        String result = "";
        if (show24hours) result += "H" + "H"; else result += "h";
        result += ":mm";
        if (!show24hours) result += " a";
        return result;
    }

    /**
     * Each getter falls back to the current field value, so a key never saved keeps the
     * constructor default. Call load on an instance built by the constructor, because
     * regionSettings and both sound settings are created there. Keys and suffixes must match save.
     */
    public void load(SharedPreferences preferences) {
        show24hours = preferences.getBoolean("show24hours", show24hours);
        generalSettings.load(preferences, "");
        autoHideButtons = preferences.getBoolean("autoHideButtons", autoHideButtons);
        osNotification = preferences.getBoolean("osNotification", osNotification);
        osNotificationSticky = preferences.getBoolean("osNotificationSticky", osNotificationSticky);
        textColor = preferences.getInt("textColor", textColor);
        infoAlpha = preferences.getFloat("infoAlpha", infoAlpha);
        infoAlphaWakeupShow =  preferences.getFloat("infoAlphaWakeupShow", infoAlphaWakeupShow);
        rampLampSpeed = preferences.getInt("rampLampSpeed", rampLampSpeed );
        lightMaxChangeSpeed = preferences.getInt("lightMaxChangeSpeed", lightMaxChangeSpeed);
        soundMaxChangeSpeed = preferences.getFloat("soundMaxChangeSpeed", soundMaxChangeSpeed );
        lightAlpha = preferences.getFloat("lightAlpha", lightAlpha);
        offAlpha = preferences.getFloat("offAlpha", offAlpha);
        sliderMinAlpha =  preferences.getFloat("sliderMinAlpha", sliderMinAlpha);
        lightUseBrightness = preferences.getBoolean("lightUseBrightness",lightUseBrightness);
        lightBrightness = preferences.getInt("lightBrightness",lightBrightness);
        offBrightness = preferences.getInt("offBrightness",offBrightness);
        flashLightCameraId = preferences.getString("flashLightCameraId",flashLightCameraId);
        testExtensionTaken = preferences.getBoolean("testExtensionTaken",testExtensionTaken);
        batteryLowPercentage = preferences.getInt("batteryLowPercentage",batteryLowPercentage);
        regionSettings.loadPrefs(preferences);
        skipTimeStamp = preferences.getLong("skipTimeStamp", skipTimeStamp);
        shiftMinutes = preferences.getInt("shiftMinutes", shiftMinutes);
        nightModeSoundUseSystemVolume = preferences.getBoolean("nightModeSoundUseSystemVolume",nightModeSoundUseSystemVolume);
        nightModeSettings.load(preferences);
        workoutSettings.load(preferences);
        // The two BreathSettings instances get different suffixes, the same ones that save uses.
        sleepTimerSound.load(preferences,"_sleepTimer");
        sleepTimerWhenFinished = preferences.getString("sleepTimerWhenFinished",sleepTimerWhenFinished);
        powerNapSound.load(preferences,"_powerNap");
        alarmSettings.load(preferences,"_powerNapWakeup");

        purchaseSettings.load(preferences);

        // Replaces each set wholesale with the stored one when it exists; the defaults are not
        // merged in.
        alarmOffBy = preferences.getStringSet("alarmOffBy",alarmOffBy);
        snoozeBy = preferences.getStringSet("snoozeBy",snoozeBy);
    }

    /**
     * A test counts only while the product has no other access and the capped end date from
     * getTestEndDate still lies ahead.
     */
    public boolean isTestActive(String productId, SharedPreferences preferences)
    {
        return !hasAnyAccess(productId,preferences) && System.currentTimeMillis() < getTestEndDate(productId,preferences);
    }
    /**
     * True when the product is accessible or its test is still running.
     */
    public boolean hasDiscountAccess(String productId, SharedPreferences preferences)
    {
        return hasAnyAccess(productId,preferences) || isTestActive(productId,preferences);
    }

    /**
     * Returns null, not an empty string, when no product is accessible. Otherwise it returns one
     * "+ title" line, ending in a newline, per accessible product, in allProducts order.
     * Preferences are fetched again for each product.
     */
    public String getIncludedProductsText(Context context)
    {
        String result = null;
        for(InAppInfo info : allProducts) if(hasAnyAccess(info.productId,AppHelper.getAppPreferences(context))) {
            if(result==null) result = "";
            result += "+ "+info.title + "\n";
        }
        return result;
    }

    /**
     * Matches through containsProduct, so a discounted id is found too; each bundle's own unlock
     * flag is read with its bundleId.
     */
    public boolean isInBundleUnlocked(String productId, SharedPreferences preferences)
    {
        for(ProductBundle bundle : allBundles) if(isUnlocked(bundle.bundleId,preferences) && bundleContainsProduct(bundle,productId)) return true;
        return false;
    }

    /**
     * Because && binds tighter than ||, the last two terms are each an and-group: a
     * first-installed version below 270 grants weatherBundledProducts, and the plain "unlocked"
     * flag grants nightDayProducts. Evaluation stops at the first true term. Example: if only the
     * sleep timer's unlocked_ key is set, the sleep timer is accessible through the first term,
     * but weather is not.
     */
    public boolean hasAnyAccess(String productId, SharedPreferences preferences)
    {
        return isUnlocked(productId,preferences)
                || isUnlocked(subscriptionProduct.productId,preferences)
                || isUnlocked(subscriptionOnlyProduct.productId,preferences)
                || isInBundleUnlocked(productId,preferences)
                || AppHelper.hasInitialVersion(preferences) && AppHelper.getInitialVersion(preferences) < 270 && containsProduct(weatherBundledProducts, productId)
                || containsProduct(nightDayProducts, productId) && preferences.getBoolean("unlocked",false);
    }

    /**
     * Stages every field on the editor without committing; the caller applies it. The order
     * differs from load, but the keys and suffixes match.
     */
    public void save(SharedPreferences.Editor editor) {
        editor.putBoolean("show24hours", show24hours);
        generalSettings.save(editor, "");
        editor.putBoolean("osNotification", osNotification);
        editor.putBoolean("osNotificationSticky", osNotificationSticky);
        editor.putBoolean("autoHideButtons", autoHideButtons);
        editor.putInt("textColor", textColor);
        editor.putFloat("infoAlpha", infoAlpha);
        editor.putFloat("infoAlphaWakeupShow", infoAlphaWakeupShow);
        editor.putInt("rampLampSpeed", rampLampSpeed);
        editor.putInt("lightMaxChangeSpeed", lightMaxChangeSpeed);
        editor.putFloat("soundMaxChangeSpeed", soundMaxChangeSpeed );
        editor.putFloat("lightAlpha", lightAlpha);
        editor.putFloat("offAlpha", offAlpha);
        editor.putFloat("sliderMinAlpha", sliderMinAlpha);
        editor.putBoolean("lightUseBrightness",lightUseBrightness);
        editor.putInt("lightBrightness",lightBrightness);
        editor.putInt("offBrightness",offBrightness);
        editor.putString("flashLightCameraId",flashLightCameraId);
        editor.putBoolean("testExtensionTaken",testExtensionTaken);
        editor.putInt("batteryLowPercentage",batteryLowPercentage);
        regionSettings.savePrefs(editor);
        editor.putLong("skipTimeStamp", skipTimeStamp);
        // Goes through saveShiftMinutes, which callers can also use to persist the shift alone.
        saveShiftMinutes(editor);
        editor.putBoolean("nightModeSoundUseSystemVolume",nightModeSoundUseSystemVolume);
        nightModeSettings.save(editor);
        workoutSettings.save(editor);
        sleepTimerSound.save(editor,"_sleepTimer");
        editor.putString("sleepTimerWhenFinished",sleepTimerWhenFinished);
        powerNapSound.save(editor,"_powerNap");
        alarmSettings.save(editor,"_powerNapWakeup");

        purchaseSettings.save(editor);

        editor.putStringSet("alarmOffBy", alarmOffBy );
        editor.putStringSet("snoozeBy", snoozeBy );
    }

    /**
     * Lets callers persist only the time shift without writing every other setting.
     */
    public void saveShiftMinutes(SharedPreferences.Editor editor)
    {
        editor.putInt("shiftMinutes", shiftMinutes);
    }

    @Override
    public String toString()
    {
        // Appends the current time in milliseconds, so the output differs between calls even when
        // no setting has changed.
        return "AppSettings{" +
                generalSettings.toString() +
                ", show24hours=" + show24hours +
                ", osNotification=" + osNotification +
                ", osNotificationSticky=" + osNotificationSticky +
                ", autoHideButtons=" + autoHideButtons +
                ", textColor=" + textColor +
                ", infoAlpha=" + infoAlpha +
                ", infoAlphaWakeupShow=" + infoAlphaWakeupShow +
                ", rampLampSpeed=" + rampLampSpeed +
                ", lightMaxChangeSpeed=" + lightMaxChangeSpeed +
                ", soundMaxChangeSpeed=" + soundMaxChangeSpeed +
                ", lightAlpha=" + lightAlpha +
                ", offAlpha=" + offAlpha +
                ", sliderMinAlpha=" + sliderMinAlpha +
                ", lightUseBrightness=" + lightUseBrightness +
                ", lightBrightness=" + lightBrightness +
                ", offBrightness=" + offBrightness +
                ", flashLightCameraId='" + flashLightCameraId + '\'' +
                ", batteryLowPercentage=" + batteryLowPercentage +
                regionSettings.toString() +
                ", skipTimeStamp='" + skipTimeStamp + '\'' +
                ", shiftMinutes='" + shiftMinutes + '\'' +
                ", currentTime='" + (System.currentTimeMillis()) + '\'' +
                ", nightModeSoundUseSystemVolume=" + nightModeSoundUseSystemVolume +
                nightModeSettings.toString() +
                workoutSettings.toString() +
                sleepTimerSound.toString() +
                ", sleepTimerWhenFinished=" + sleepTimerWhenFinished +
                powerNapSound.toString() +
                alarmSettings.toString() +
                ", alarmOffBy=" + alarmOffBy.toString() +
                ", snoozeBy=" + snoozeBy.toString();
    }

}
