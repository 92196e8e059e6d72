/*
 * Runs inside the Robolectric runner so that a screen can be built and shown without a device. The
 * chosen activity is set up to the resumed state, and its window's view tree is walked depth
 * first, in child order, to standard output.
 */
package net.mivorio.dev341420.app361163;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the launcher activity and prints the texts it shows; with
 * -Dscreen=NAME it taps that screen in the launcher's list and prints the texts of the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // With no property, the empty default selects the launcher.
        String screen = System.getProperty("screen", "");
        // The name is taken as a class in this package, so -Dscreen=Audio43128 opens that class
        // through Screens.open with no extras. An unknown name fails with ClassNotFoundException,
        // and a class that is not an Activity fails with ClassCastException.
        Activity shown = screen.isEmpty() ? Robolectric.buildActivity(LauncherActivity.class).setup().get()
                : Screens.open(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class), null).get();
        System.out.println("== " + shown.getTitle());
        print(shown.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that isn't VISIBLE ends the walk for its whole subtree, so nothing inside a gone
        // or invisible group is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and buttons and other TextView subclasses print like labels.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
