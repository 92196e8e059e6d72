/*
 * Runs the shared screen tests against Audio43137 and adds one: the screen's PlaylistManager
 * preferences say LOADING when it starts, and next then has no list to move in.
 */
package net.mivorio.dev341420.app361163;

import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** Audio43137's jobs, each run through the screen by ScreenJobsTest, and next while its manager is busy. */
public class Audio43137Test extends ScreenJobsTest<Audio43137> {
    public Audio43137Test() {
        super(Audio43137.class);
    }

    @Test
    public void withoutAPlaylistNextSaysSo() throws Exception {
        // The manager is still busy with a list from before: the screen waits for it.
        app.getSharedPreferences(Screens.PREFIX + "Audio43137.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // The status is committed before open, so the screen finds it already there when it
        // starts.
        Audio43137 screen = open();
        click(screen, R.id.next);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }
}
