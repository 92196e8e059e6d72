/*
 * Runs every @Test of ScreenJobsTest against Audio43123, with none of the optional checks.
 */
package net.mivorio.dev341420.app361163;

/** Audio43123's jobs, each run through the screen by ScreenJobsTest. */
public class Audio43123Test extends ScreenJobsTest<Audio43123> {
    public Audio43123Test() {
        super(Audio43123.class);
    }
}
