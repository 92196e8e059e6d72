// Stand-in for the app's ad service, which is not rebuilt: it loads no ad and shows nothing.
package net.mivorio.dev341420.app361163;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ads: stand-in that loads no ad (the ad service is not rebuilt).
 */
public class AdManager {
    /** Would load a content ad into layout (may be null): loads none. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ads when a screen restarts: there are none. */
    public static void refresh() {
    }
}
