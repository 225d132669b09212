/*
 * Serializable value object with public fields and no logic. ThemeConfigCallback fills one in, and
 * being Serializable lets it be passed as a whole.
 */
package h2;

import java.io.Serializable;

/**
 * A background theme: its name, whether it keeps the default style, and its colours and intensities.
 */
public class ThemeConfig implements Serializable {
    public String name;
    public boolean defaultStyle;
    public boolean customStyle;
    public float primaryIntensity;
    public float secondaryIntensity;
    public int primaryColor;
    public int secondaryColor;
    public int accentColor;
    public int neutralColor;
}
