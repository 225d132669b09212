/*
 * Single-method hook that receives a new ThemeConfig to populate.
 */
package h2;

/**
 * Fills in a fresh theme config.
 */
public interface ThemeConfigCallback {
    void apply(ThemeConfig config);
}
