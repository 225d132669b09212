/*
 * Holds one set of numeric thresholds, named after garments, for temperature, rain and snow
 * intensity, wind and UV index, together with a text label for the activity they belong to. The
 * field initializers are the values that applyWalking keeps. Each other apply method sets the
 * label and then changes the thresholds in one of two ways: it moves them relative to their
 * current values through shiftTemps or shiftUvIndexes, or it assigns fixed numbers. loadPrefs and
 * savePrefs read and write every field under keys made of a fixed name plus a caller-given suffix,
 * so several instances can share one preferences file.
 */
package app.weather;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallatra.countdowns.R;

import java.io.Serializable;

public class ClothingSettings implements Serializable {

    /**
     * Every apply method replaces this label, and loadPrefs replaces it whenever the key
     * weatherActivity plus suffix is present.
     */
    public String activity = "<...>";

    /**
     * These limits are in the owner's current temperature unit, because
     * WeatherSettings.setTemperatureUnit rewrites all of them. shiftTemps moves all of them except
     * rubberBootsMaxTemp.
     */
    public float winterCapMaxTemp = -5f;
    public float capMaxTemp = 5f;
    public float scarfMaxTemp = 8f;
    /**
     * WeatherSettings converts these values whenever its rain or wind unit changes. The jogging,
     * bicycling and children-to-school presets set both raincoat wind values to 0.
     */
    public float raincoatRainMinIntensity = 7.6f;
    public float raincoatWindMinSpeed = 7f;
    public float raincoatWindMinGust = 11f;
    public float winterJacketMaxTemp = 0f;
    public float jacketMaxTemp = 17f;
    public float sweaterMaxTemp = 22f;
    public float winterGlovesMaxTemp = -10f;
    public float glovesMaxTemp = 2f;
    public float glovesThinMaxTemp = 5f;
    public float winterPantsMaxTemp = 0f;
    public float pantsMaxTemp = 19f;
    /**
     * Although it sits among the temperatures, rubberBoots is a rain intensity: setRainVolumeUnit
     * converts it together with raincoatRainMinIntensity. It is stored under the lowercase key
     * rubberboots.
     */
    public float rubberBoots = 7.6f;
    public float snowBootsSnowMinIntensity = 4.5f;
    public float rubberBootsMaxTemp = 26f;
    public float bootsMaxTemp = 0f;
    public float shoesMaxTemp = 25f;

    /**
     * umbrellaRainMinIntensity is converted like the other rain intensities. The UV minimums are
     * ints, and no unit setter touches them.
     */
    public float umbrellaRainMinIntensity = 0.1f;
    public int sunCreamLowMinUVIndex = 3;
    public int sunCreamMediumMinUVIndex = 6;
    public int sunCreamHighMinUVIndex = 8;
    public int sunglassesMinUVIndex = 6;


    //modify wrt temperature: 1 -> more clothes; -1 -> less clothes
    public void shiftTemps(int shift) {
        // Each limit passes through shiftTempLimited, so a limit rises only while the result stays
        // below 25. For shift 5, jacketMaxTemp 17 becomes 22, but sweaterMaxTemp 22 stays 22
        // because 27 fails the test.
        winterJacketMaxTemp = shiftTempLimited(winterJacketMaxTemp, shift);
        jacketMaxTemp = shiftTempLimited(jacketMaxTemp, shift);
        sweaterMaxTemp = shiftTempLimited(sweaterMaxTemp, shift);
        winterPantsMaxTemp = shiftTempLimited(winterPantsMaxTemp, shift);
        pantsMaxTemp = shiftTempLimited(pantsMaxTemp, shift);
        bootsMaxTemp = shiftTempLimited(bootsMaxTemp, shift);
        shoesMaxTemp = shiftTempLimited(shoesMaxTemp, shift);
        winterCapMaxTemp = shiftTempLimited(winterCapMaxTemp, shift);
        capMaxTemp = shiftTempLimited(capMaxTemp, shift);
        scarfMaxTemp = shiftTempLimited(scarfMaxTemp, shift);
        winterGlovesMaxTemp = shiftTempLimited(winterGlovesMaxTemp, shift);
        glovesMaxTemp = shiftTempLimited(glovesMaxTemp, shift);
        glovesThinMaxTemp = shiftTempLimited(glovesThinMaxTemp, shift);
    }

    /**
     * Returns temp + shift when that sum is strictly below 25, otherwise temp unchanged. For
     * example, 20 + 5 gives 25, which fails the test, so 20 is returned. The 25 is compared in
     * whatever unit temp is in at the time of the call.
     */
    public float shiftTempLimited(float temp, int shift) {
        return (((temp + shift) < 25) ? (temp + shift) : temp);
    }

    //modify wrt UV index: 1 -> more UV radiation; -1 -> less UV radiation
    void shiftUvIndexes(int shift) {
        // Each minimum moves by shift and is then floored by addAtLeast at 1, 2, 3 and 1
        // respectively. With shift -3, sunCreamLowMinUVIndex 3 would become 0 and is raised to 1,
        // while sunCreamMediumMinUVIndex 6 becomes 3.
        sunCreamLowMinUVIndex = addAtLeast(sunCreamLowMinUVIndex, shift, 1); //from 3 to 4
        sunCreamMediumMinUVIndex = addAtLeast(sunCreamMediumMinUVIndex, shift, 2); //from 6 to 7
        sunCreamHighMinUVIndex = addAtLeast(sunCreamHighMinUVIndex, shift, 3); //from 8 to 9
        sunglassesMinUVIndex = addAtLeast(sunglassesMinUVIndex, shift, 1); //from 6 to 7
    }

    /**
     * Adds shift and clamps from below only, with no upper limit. addAtLeast(8, -3, 3) gives 5,
     * and addAtLeast(2, -3, 2) gives 2.
     */
    int addAtLeast(int value, int shift, int atLeast) {
        int sum = value + shift;
        return Math.max(sum, atLeast);
    }

    /**
     * Lowers the four UV minimums by 2, so 3, 6, 8, 6 become 1, 4, 6, 4; temperatures keep their
     * defaults. Like every preset, it works on the current values, so a second call lowers them
     * again.
     */
    public void applyBeach(Context context) {
        activity = context.getString(R.string.beach_mountains);
        shiftUvIndexes(-2);
    }

    /**
     * Shift -3 gives 1, 3, 5, 3, because the low sun-cream minimum stops at its floor of 1 instead
     * of reaching 0. The label joins two resource strings with " & ".
     */
    public void applyBeachLightSkin(Context context) {
        activity = context.getString(R.string.beach_mountains) + " & " + context.getString(R.string.light_skin);
        shiftUvIndexes(-3);
    }

    /**
     * Shift -1 gives 2, 5, 7, 5.
     */
    public void applyBeachDarkSkin(Context context) {
        activity = context.getString(R.string.beach_mountains) + " & " + context.getString(R.string.dark_skin);
        shiftUvIndexes(-1);
    }

    /**
     * Only the label changes, because the field initializers already are the walking thresholds.
     */
    public void applyWalking(Context context) {
        activity = context.getString(R.string.walking);
    }

    public void applyStandingSitting(Context context){
        activity = context.getString(R.string.standing_sitting);
        // Raises each shifted limit by 5 where the result stays below 25: jacket goes 17→22, pants
        // 19→24 and winter jacket 0→5, while sweater 22 and shoes 25 stay as they are.
        shiftTemps(5);
        umbrellaRainMinIntensity = 0.05f;
    }

    public void applyChildrenToSchool(Context context){
        activity = context.getString(R.string.children_to_school);
        // Raises jacket 17→20, but sweater 22 stays because 25 is not below the cap.
        shiftTemps(3);
        umbrellaRainMinIntensity = 0.5f;
        // The chained assignment sets raincoatWindMinSpeed to 0 first, then gives
        // raincoatWindMinGust that same value.
        raincoatWindMinGust = raincoatWindMinSpeed = 0f;
    }

    public void applyWalkingFreezingQuickly(Context context) {
        activity = context.getString(R.string.walking) + " & " + context.getString(R.string.freezing_quickly);
        // Raises pants 19→22, while shoes stay at 25 because 28 fails the cap.
        shiftTemps(3);
    }

    public void applyWalkingFreezingSlowly(Context context) {
        activity = context.getString(R.string.walking) + " & " + context.getString(R.string.freezing_slowly);
        // A negative shift always passes the cap for limits below 25, and shoes at 25 also drop,
        // to 22. The other examples are jacket 17→14 and winter gloves -10→-13.
        shiftTemps(-3);
    }

    public void applyJogging(Context context) {
        activity = context.getString(R.string.jogging);
        raincoatRainMinIntensity = 4.0f;
        raincoatWindMinGust = raincoatWindMinSpeed = 0f;
        // The shift runs before the fixed assignments below. Gloves, shoes and boots therefore end
        // at those fixed values, while jacket, sweater, pants, cap and scarf keep the shifted
        // values, for example jacket 17→12.
        shiftTemps(-5);

        // These overwrite the shifted values. rubberBootsMaxTemp is never shifted, so only this
        // direct assignment changes it.
        winterGlovesMaxTemp = -5.0f;
        glovesMaxTemp = 5.0f;
        glovesThinMaxTemp = 10.0f;
        shoesMaxTemp = 50.0f;
        bootsMaxTemp = -5.0f;
        rubberBootsMaxTemp = -50.0f;
    }

    /**
     * Assigns absolute limits without calling shiftTemps, so the 25 cap does not apply. Shoes,
     * boots, rubber boots, umbrella and UV values keep their defaults.
     */
    public void applyBicycling(Context context) {
        activity = context.getString(R.string.bicycling);

        raincoatRainMinIntensity = 2.5f;
        raincoatWindMinGust = raincoatWindMinSpeed = 0f;

        winterCapMaxTemp = 5.0f;
        capMaxTemp = 10.0f;
        scarfMaxTemp = 12.0f;

        winterGlovesMaxTemp = -5.0f;
        glovesMaxTemp = 5.0f;
        glovesThinMaxTemp = 10.0f;

        winterJacketMaxTemp = -3.0f;
        jacketMaxTemp = 15.0f;
        sweaterMaxTemp = 22.0f;

        winterPantsMaxTemp = 4.0f;
        pantsMaxTemp = 20.0f;
    }

    /**
     * Each field reads its key name plus suffix, with the current value as the default, so a
     * missing key keeps whatever the preset or an earlier load set. With suffix "v3_2", the jacket
     * limit comes from "jacketMaxTempv3_2". Spellings such as "rubberboots", "wintercapMaxTemp"
     * and "glovesthinMaxTemp" differ from the field names and must match savePrefs exactly. A key
     * stored with another type makes the SharedPreferences getter throw ClassCastException.
     */
    public void loadPrefs(SharedPreferences prefs, String suffix) {
        activity = prefs.getString("weatherActivity" + suffix, activity);
        raincoatRainMinIntensity = prefs.getFloat("raincoatRainMinIntensity" + suffix, raincoatRainMinIntensity);
        umbrellaRainMinIntensity = prefs.getFloat("umbrellaRainMinIntensity" + suffix, umbrellaRainMinIntensity);
        raincoatWindMinSpeed = prefs.getFloat("raincoatWindMinSpeed" + suffix, raincoatWindMinSpeed);
        raincoatWindMinGust = prefs.getFloat("raincoatWindMinGust" + suffix, raincoatWindMinGust);
        winterJacketMaxTemp = prefs.getFloat("winterJacketMaxTemp" + suffix, winterJacketMaxTemp);
        jacketMaxTemp = prefs.getFloat("jacketMaxTemp" + suffix, jacketMaxTemp);
        sweaterMaxTemp = prefs.getFloat("sweaterMaxTemp" + suffix, sweaterMaxTemp);
        winterPantsMaxTemp = prefs.getFloat("winterPantsMaxTemp" + suffix, winterPantsMaxTemp);
        pantsMaxTemp = prefs.getFloat("pantsMaxTemp" + suffix, pantsMaxTemp);
        rubberBoots = prefs.getFloat("rubberboots" + suffix, rubberBoots);
        snowBootsSnowMinIntensity = prefs.getFloat("snowbootsSnowMinIntensity" + suffix, snowBootsSnowMinIntensity);
        rubberBootsMaxTemp = prefs.getFloat("rubberBootsMaxTemp" + suffix, rubberBootsMaxTemp);
        bootsMaxTemp = prefs.getFloat("bootsMaxTemp" + suffix, bootsMaxTemp);
        shoesMaxTemp = prefs.getFloat("shoesMaxTemp" + suffix, shoesMaxTemp);
        winterCapMaxTemp = prefs.getFloat("wintercapMaxTemp" + suffix, winterCapMaxTemp);
        capMaxTemp = prefs.getFloat("capMaxTemp" + suffix, capMaxTemp);
        scarfMaxTemp = prefs.getFloat("scarfMaxTemp" + suffix, scarfMaxTemp);
        winterGlovesMaxTemp = prefs.getFloat("winterglovesMaxTemp" + suffix, winterGlovesMaxTemp);
        glovesMaxTemp = prefs.getFloat("glovesMaxTemp" + suffix, glovesMaxTemp);
        glovesThinMaxTemp = prefs.getFloat("glovesthinMaxTemp" + suffix, glovesThinMaxTemp);
        sunCreamLowMinUVIndex = prefs.getInt("sunCreamLowMinUVIndex" + suffix, sunCreamLowMinUVIndex);
        sunCreamMediumMinUVIndex = prefs.getInt("sunCreamMediumMinUVIndex" + suffix, sunCreamMediumMinUVIndex);
        sunCreamHighMinUVIndex = prefs.getInt("sunCreamHighMinUVIndex" + suffix, sunCreamHighMinUVIndex);
        sunglassesMinUVIndex = prefs.getInt("sunglassesMinUVIndex" + suffix, sunglassesMinUVIndex);

    }

    /**
     * Writes the same keys as loadPrefs, but only into the editor: committing or applying it is
     * left to the caller.
     */
    public void savePrefs(SharedPreferences.Editor editor, String suffix) {
        editor.putString("weatherActivity" + suffix, activity);
        editor.putFloat("raincoatRainMinIntensity" + suffix, raincoatRainMinIntensity);
        editor.putFloat("umbrellaRainMinIntensity" + suffix, umbrellaRainMinIntensity);
        editor.putFloat("raincoatWindMinSpeed" + suffix, raincoatWindMinSpeed);
        editor.putFloat("raincoatWindMinGust" + suffix, raincoatWindMinGust);
        editor.putFloat("winterJacketMaxTemp" + suffix, winterJacketMaxTemp);
        editor.putFloat("jacketMaxTemp" + suffix, jacketMaxTemp);
        editor.putFloat("sweaterMaxTemp" + suffix, sweaterMaxTemp);
        editor.putFloat("winterPantsMaxTemp" + suffix, winterPantsMaxTemp);
        editor.putFloat("pantsMaxTemp" + suffix, pantsMaxTemp);
        editor.putFloat("rubberboots" + suffix, rubberBoots);
        editor.putFloat("snowbootsSnowMinIntensity" + suffix, snowBootsSnowMinIntensity);
        editor.putFloat("rubberBootsMaxTemp" + suffix, rubberBootsMaxTemp);
        editor.putFloat("bootsMaxTemp" + suffix, bootsMaxTemp);
        editor.putFloat("shoesMaxTemp" + suffix, shoesMaxTemp);
        editor.putFloat("wintercapMaxTemp" + suffix, winterCapMaxTemp);
        editor.putFloat("capMaxTemp" + suffix, capMaxTemp);
        editor.putFloat("scarfMaxTemp" + suffix, scarfMaxTemp);
        editor.putFloat("winterglovesMaxTemp" + suffix, winterGlovesMaxTemp);
        editor.putFloat("glovesMaxTemp" + suffix, glovesMaxTemp);
        editor.putFloat("glovesthinMaxTemp" + suffix, glovesThinMaxTemp);
        editor.putInt("sunCreamLowMinUVIndex" + suffix, sunCreamLowMinUVIndex);
        editor.putInt("sunCreamMediumMinUVIndex" + suffix, sunCreamMediumMinUVIndex);
        editor.putInt("sunCreamHighMinUVIndex" + suffix, sunCreamHighMinUVIndex);
        editor.putInt("sunglassesMinUVIndex" + suffix, sunglassesMinUVIndex);


    }

    @Override
    public String toString() {
        // Starts with a comma and the labelled activity, followed by the numbers without names, in
        // the same order as savePrefs. For the default walking values, the numbers after the label
        // begin ",7.6,0.1,7.0,11.0,0.0,17.0".
        return ", weatherActivity=" + activity +
                "," + raincoatRainMinIntensity +
                "," + umbrellaRainMinIntensity +
                "," + raincoatWindMinSpeed +
                "," + raincoatWindMinGust +
                "," + winterJacketMaxTemp +
                "," + jacketMaxTemp +
                "," + sweaterMaxTemp +
                "," + winterPantsMaxTemp +
                "," + pantsMaxTemp +
                "," + rubberBoots +
                "," + snowBootsSnowMinIntensity +
                "," + rubberBootsMaxTemp +
                "," + bootsMaxTemp +
                "," + shoesMaxTemp +
                "," + winterCapMaxTemp +
                "," + capMaxTemp +
                "," + scarfMaxTemp +
                "," + winterGlovesMaxTemp +
                "," + glovesMaxTemp +
                "," + glovesThinMaxTemp +
                "," + sunCreamLowMinUVIndex +
                "," + sunCreamMediumMinUVIndex +
                "," + sunCreamHighMinUVIndex +
                "," + sunglassesMinUVIndex;
    }
}
