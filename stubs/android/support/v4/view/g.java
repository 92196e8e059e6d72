// Stand-in for the support library's MenuItemCompat under the obfuscated name the app calls:
// b shows the refresh-in-progress view on a menu item, a takes it away.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    public static MenuItem b(MenuItem item) {
        return MenuItemCompat.setActionView(item, net.mivorio.dev341420.app361163.R.layout.refresh_progress);
    }

    public static MenuItem a(MenuItem item) {
        return MenuItemCompat.setActionView(item, (android.view.View) null);
    }
}
