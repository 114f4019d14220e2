/*
 * Typed get and set wrappers over a single private preferences file, which holds every key the app
 * stores here: the selected service and country, the sign-in fields and the connection start time.
 * Writes use apply, so they reach disk in the background but later reads see them at once.
 */
package com.gallevel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class SharedPreferenceHelper {
    private static final String PREFERENCES_NAME = "GalleVel";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getSharedPreferenceString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void setSharedPreferenceString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static int getSharedPreferenceInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static void setSharedPreferenceInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static String getSelectedService(Context context) {
        return getSharedPreferenceString(context, "SELECTED_SERVICE", "");
    }

    public static void setSelectedService(Context context, String service) {
        setSharedPreferenceString(context, "SELECTED_SERVICE", service);
    }

    public static String getSelectedCountry(Context context) {
        return getSharedPreferenceString(context, "SELECTED_COUNTRY", "");
    }

    public static void setSelectedCountry(Context context, String country) {
        setSharedPreferenceString(context, "SELECTED_COUNTRY", country);
    }

    /**
     * Forgets the password that signs in at start; USERNAME and _PASSWORD stay to fill the
     * sign-in form.
     */
    public static void setLoggedOut(Context context) {
        getPreferences(context).edit().remove("PASSWORD").apply();
    }

    public static void setConnectionTime(Context context) {
        // Stores wall-clock milliseconds, which getConnectionTime counts from.
        getPreferences(context).edit().putLong("CONNECTION_TIME", System.currentTimeMillis()).apply();
    }

    /**
     * The time since setConnectionTime as hours:minutes:seconds.
     */
    public static String getConnectionTime(Context context) {
        // With no stored time the default is the current time, so the result is 00:00:00. For 3725
        // seconds: 3725/3600 = 1, 3725/60 % 60 = 2, 3725 % 60 = 5, which gives 01:02:05. Hours are
        // not wrapped, so 100 hours prints as 100:00:00.
        long seconds = (System.currentTimeMillis()
                - getPreferences(context).getLong("CONNECTION_TIME", System.currentTimeMillis())) / 1000;
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
