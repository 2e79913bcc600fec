/*
 * Static helpers for the screens: one reads the mobile country code from the current resource
 * configuration, and the other returns the app-name string used as a share title.
 */
package net.fentedor.mlheroringtones;

import android.content.Context;

/**
 * App-wide details the screens show.
 */
public final class AppUtils {
    /**
     * The device's mobile country code (0 without a SIM).
     */
    public static int getRegionCode(Context context) {
        return context.getResources().getConfiguration().mcc;
    }

    /**
     * What a share names when there is no track to name: the app.
     */
    public static String getDefaultShareTitle(Context context, int regionCode) {
        return context.getString(R.string.app_name);
    }
}
