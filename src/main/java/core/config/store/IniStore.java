/*
 * Wraps one private SharedPreferences file, opened by name, in typed get and put calls. Every put
 * commits before it returns, so a following get, even on a new instance for the same name, reads
 * the value back.
 */
package core.config.store;

import android.content.Context;
import android.content.SharedPreferences;

/** A named key/value store kept across restarts; "ini" is the app's own. */
public class IniStore {
    private final SharedPreferences prefs;

    private IniStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static IniStore getInstance(String name, Context context) {
        // The application context is used, so the wrapper never holds on to a caller's activity.
        return new IniStore(context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public static IniStore getInstance(Context context) {
        return getInstance("ini", context);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public String get(String key) {
        // A missing key reads as the empty string, so a stored empty value and no value look the
        // same.
        return prefs.getString(key, "");
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
}
