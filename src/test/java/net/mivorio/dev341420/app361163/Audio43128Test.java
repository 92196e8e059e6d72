/*
 * Runs the shared screen tests against Audio43128 and turns on the write-settings and old-index
 * checks. It adds its own tests, which act through context groups 6 for Track info, 18 for Reset
 * position and 12 for Download.
 */
package net.mivorio.dev341420.app361163;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio43128's jobs, each run through the screen by ScreenJobsTest; also the info dialog across a
 * rotation, the write-settings request, Reset position, an html answer to a download and an old
 * cache index taken over.
 */
public class Audio43128Test extends ScreenJobsTest<Audio43128> {
    public Audio43128Test() {
        super(Audio43128.class);
    }

    @Test
    public void theDialogSurvivesRotation() throws Exception {
        // The shadow retriever answers this artist for the web track's address only.
        ShadowMediaMetadataRetriever.addMetadata(TRACK3, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ActivityController<Audio43128> controller = open(null);
        trackInfo(controller.get(), 3);

        // recreate replaces the activity as a rotation does, and the checks below read only the
        // new instance.
        controller.recreate();
        SystemServices.run();
        Audio43128 again = controller.get();
        // The framework reopens a managed dialog from the saved state; Robolectric leaves that out.
        again.showDialog(2);

        // Id 2 is the info dialog that trackInfo waits for; its texts must come back for track 3,
        // with the artist found before the rotation.
        Dialog dialog = shadowOf(again).getDialogById(2);
        assertEquals("Track 3", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("A track on the web", text(dialog, R.id.description_text));
    }

    @Test
    @Override
    public void withoutWriteSettingsTheSettingsScreenOpensAndThenTheTrackIsSet() throws Exception {
        super.withoutWriteSettingsTheSettingsScreenOpensAndThenTheTrackIsSet();
    }

    @Test
    public void resetPositionRewindsThePlayingTrackAndItsSavedPosition() throws Exception {
        Audio43128 screen = open();
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        // A saved progress of 7000 ms lets the reset be checked in the cache as well as in the
        // player.
        cache.setProgress(TRACK3, 7000);
        Screens.tapRow(screen, 3);
        // Three simulated seconds of play put the position at 2000 ms or more.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        AudioService player = SystemServices.get(AudioService.class);
        assertTrue(player.getCurrentPosition() >= 2000);

        assertTrue(Screens.contextItem(screen, 3, 18));
        assertTrue(player.getCurrentPosition() < 1000);
        // Reset also sets the track's saved progress back to 0.
        assertEquals(0, cache.getItem(TRACK3).progress);
    }

    @Test
    public void anHtmlAnswerIsRefusedWithAnErrorAndNotKept() throws Exception {
        // The server now labels track3.mp3 as text/html; the handler reads this field on each
        // request.
        trackType = "text/html";
        Audio43128 screen = open();
        List<String> errors = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(Screens.PREFIX + "extra.FILE"));
            }
        };
        IntentFilter filter = new IntentFilter(Screens.PREFIX + "AudioCache.broadcast.ERROR");
        // All of an intent's categories must be in the filter, so without DEFAULT a broadcast sent
        // with that category would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The receiver is unregistered in finally, so a failing pick leaves no receiver behind for
        // later tests.
        try {
            Screens.contextItem(screen, 3, 12);
        } finally {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(TRACK3).state);
        // The first error's file text must name the refused type, and it also serves as the
        // failure message.
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        // The refused answer leaves no file behind and no download notification.
        assertFalse(new File(cache.getFilePath(TRACK3)).exists());
        assertNull(downloadNotification());
    }

    @Test
    @Override
    public void anOldIndexIsMergedSavedAndLoadedOnTheNextStart() throws Exception {
        super.anOldIndexIsMergedSavedAndLoadedOnTheNextStart();
    }
}
