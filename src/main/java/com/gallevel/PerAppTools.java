/*
 * Reads the stored comma-separated package list and excludes each listed app from the VPN that the
 * given builder sets up.
 */
package com.gallevel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;

public class PerAppTools {
    /**
     * The apps that the VPN leaves out, as package names separated by commas.
     */
    public static final String PER_APP_DISALLOWED = "PER_APP_DISALLOWED";

    public static void configurePerApp(Context context, VpnService.Builder builder) throws PackageManager.NameNotFoundException {
        String apps = SharedPreferenceHelper.getSharedPreferenceString(context, PER_APP_DISALLOWED, "");
        // Splitting "a, ,b" gives "a", " " and "b": the blank piece is skipped and the others are
        // trimmed, so an empty setting excludes nothing.
        for (String app : apps.split(",")) {
            if (!app.trim().isEmpty()) {
                builder.addDisallowedApplication(app.trim());
            }
        }
    }
}
