/*
 * Runs the shared screen tests against Audio43136 and turns on the missing-asset check. It also
 * checks that the pause (16), stop (17) and reset (18) context groups act only on the row that is
 * playing.
 */
package net.mivorio.dev341420.app361163;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Audio43136's jobs, each run through the screen by ScreenJobsTest; also a missing asset and the playing-row menus. */
public class Audio43136Test extends ScreenJobsTest<Audio43136> {
    public Audio43136Test() {
        super(Audio43136.class);
    }

    @Test
    @Override
    public void aMissingAssetIsToldOf() throws Exception {
        super.aMissingAssetIsToldOf();
    }

    @Test
    public void theMenusPauseStopAndResetActOnThePlayingRowOnly() throws Exception {
        Audio43136 screen = open();
        AudioService service = SystemServices.get(AudioService.class);
        Screens.tapRow(screen, 3);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Row 4 isn't playing: pause is refused, and reset is accepted but leaves the track at
        // 5000 ms or more.
        assertFalse(Screens.contextItem(screen, 4, 16));
        assertTrue(Screens.contextItem(screen, 4, 18));
        assertTrue(service.getCurrentPosition() >= 5000);
        // On the playing row, reset rewinds to below 1000 ms, pause leaves the service Paused, and
        // stop leaves it Stopped.
        assertTrue(Screens.contextItem(screen, 3, 18));
        assertTrue(service.getCurrentPosition() < 1000);
        assertTrue(Screens.contextItem(screen, 3, 16));
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(Screens.contextItem(screen, 3, 17));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }
}
