/*
 * Runs the shared screen tests against Audio127631 and turns on the old-index check, which
 * ScreenJobsTest keeps as a plain method for the screens that have it.
 */
package net.mivorio.dev341420.app361163;

import org.junit.Test;

/** Audio127631's jobs, each run through the screen by ScreenJobsTest, and its old cache index taken over. */
public class Audio127631Test extends ScreenJobsTest<Audio127631> {
    public Audio127631Test() {
        super(Audio127631.class);
    }

    @Test
    @Override
    public void anOldIndexIsMergedSavedAndLoadedOnTheNextStart() throws Exception {
        super.anOldIndexIsMergedSavedAndLoadedOnTheNextStart();
    }
}
