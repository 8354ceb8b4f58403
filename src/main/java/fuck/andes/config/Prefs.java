/*
 * Holds the SharedPreferences that feature switches are read from; setPreferences must be called
 * before isEnabled, which HotwordSelfHeal.start does at the start of every round.
 */
package fuck.andes.config;

import android.content.SharedPreferences;

/**
 * The app's settings, read from its default SharedPreferences.
 */
public final class Prefs {
    public static final Prefs INSTANCE = new Prefs();

    private SharedPreferences preferences;

    public final void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * A setting that was never set is off.
     */
    public final boolean isEnabled(String key) {
        return this.preferences.getBoolean(key, false);
    }
}
