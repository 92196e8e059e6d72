/*
 * Runs every @Test of ScreenJobsTest against Audio43033, with none of the optional checks.
 */
package net.mivorio.dev341420.app361163;

/** Audio43033's jobs, each run through the screen by ScreenJobsTest. */
public class Audio43033Test extends ScreenJobsTest<Audio43033> {
    public Audio43033Test() {
        super(Audio43033.class);
    }
}
