/*
 * Runs the shared screen tests against Audio43127 and turns on the check that a cached track whose
 * file was deleted while the screen was stopped is offered for download again.
 */
package net.mivorio.dev341420.app361163;

import org.junit.Test;

/** Audio43127's jobs, each run through the screen by ScreenJobsTest, and its cache sync when it comes back. */
public class Audio43127Test extends ScreenJobsTest<Audio43127> {
    public Audio43127Test() {
        super(Audio43127.class);
    }

    @Test
    @Override
    public void aCachedTrackWhoseFileIsGoneIsOfferedForDownloadAgainWhenTheScreenComesBack() throws Exception {
        super.aCachedTrackWhoseFileIsGoneIsOfferedForDownloadAgainWhenTheScreenComesBack();
    }
}
