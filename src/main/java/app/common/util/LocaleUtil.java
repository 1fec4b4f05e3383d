package app.common.util;

import java.util.Locale;

/** The phone's current language and country codes ("zh", "CN"). */
public class LocaleUtil {
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }
}
