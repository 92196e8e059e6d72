package net.mivorio.dev341420.app361163;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the launcher activity and prints the texts it shows; with
 * -Dscreen=NAME it taps that screen in the launcher's list and prints the texts of the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Activity shown = launcher;
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            ListView list = launcher.findViewById(android.R.id.list);
            String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
            for (int i = 0; i < classes.length; i++) {
                if (classes[i].endsWith("." + screen)) {
                    shadowOf(list).performItemClick(i);
                }
            }
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next == null) {
                throw new IllegalArgumentException("no screen " + screen + " in the launcher");
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            SystemServices.bindable(new Intent("net.mivorio.dev341420.app361163.audio.action.START", null, launcher,
                    Class.forName("net.mivorio.dev341420.app361163.AudioService")));
            shown = Robolectric.buildActivity(type, next).setup().get();
            SystemServices.run();
        }
        System.out.println("== " + shown.getTitle());
        print(shown.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
