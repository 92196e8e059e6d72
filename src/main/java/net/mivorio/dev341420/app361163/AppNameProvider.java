/*
 * Holds the app name lookup used for fallback share text: getAppNameResId always returns the same
 * string resource id whatever context it gets, and getAppName resolves any id it is given.
 */
package net.mivorio.dev341420.app361163;

import android.content.Context;

/**
 * The app's name, used when there is no track to name in shared text: getAppNameResId gives the
 * name's string resource that getAppName takes back.
 */
public class AppNameProvider {
    public static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
