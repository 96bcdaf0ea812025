/*
 * Reads a string from the app's manifest meta-data and writes debug log lines for the billing
 * code.
 */
package net.zalvovan.m.billing.pluto.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class Utility {

    /**
     * The app's meta-data string for key, or null when the manifest has none.
     */
    public static String getMetaData(Context context, String key) {
        try {
            // GET_META_DATA is what fills info.metaData; without that flag the Bundle is not
            // loaded and every key would read as null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Logs at debug level every time, with no gate; IAP.logIAP is the caller that limits logging
     * to test mode.
     */
    public static void logIAP(String tag, String msg) {
        Log.d(tag, msg);
    }
}
