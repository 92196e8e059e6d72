/*
 * Checks the launcher's list against R.array.activity_000_classes: one row per entry, row 0 titled
 * Audio 43128, and a tap on that row starting Audio43128.
 */
package net.mivorio.dev341420.app361163;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void listsTheScreensByTitleAndOpensTheOneTapped() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.findViewById(android.R.id.list);
        assertEquals(launcher.getResources().getStringArray(R.array.activity_000_classes).length, list.getCount());
        assertEquals("Audio 43128", list.getItemAtPosition(0));
        // performItemClick goes through the list's item click listener, and the shadow records the
        // intent that gets started instead of launching it.
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio43128.class.getName(), started.getComponent().getClassName());
    }
}
