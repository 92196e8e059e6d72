/*
 * Runs the shared screen tests against Audio43125, expecting this screen's own toast for a lookup
 * with no track. It turns on the missing-asset, write-settings and cache-sync checks by overriding
 * them with @Test.
 */
package net.mivorio.dev341420.app361163;

import org.junit.Test;

/**
 * Audio43125's jobs, each run through the screen by ScreenJobsTest (a lookup with no track says
 * the track no longer exists); also a missing asset, a failed status page, the write-settings and
 * storage requests, and the cache sync when the screen comes back.
 */
public class Audio43125Test extends ScreenJobsTest<Audio43125> {
    public Audio43125Test() {
        super(Audio43125.class);
        // Set in the constructor, before any test runs, so that aLookupWithNoTrackShowsTheToast
        // expects this text instead of the default.
        noTrackToast = "This track no longer exists";
    }

    @Test
    @Override
    public void aMissingAssetIsToldOf() throws Exception {
        super.aMissingAssetIsToldOf();
    }

    /** The server has no status page: it answers 404. */
    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        // No /7.html entry is put into pages, so whatever the server answers for the status page
        // is the failure this check sees; the page is still fetched only once.
        aBadStatusPageShowsTheItemAndIsNotFetchedAgain();
    }

    @Test
    @Override
    public void withoutWriteSettingsTheSettingsScreenOpensAndThenTheTrackIsSet() throws Exception {
        super.withoutWriteSettingsTheSettingsScreenOpensAndThenTheTrackIsSet();
    }

    @Test
    @Override
    public void aCachedTrackWhoseFileIsGoneIsOfferedForDownloadAgainWhenTheScreenComesBack() throws Exception {
        super.aCachedTrackWhoseFileIsGoneIsOfferedForDownloadAgainWhenTheScreenComesBack();
    }
}
