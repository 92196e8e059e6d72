package net.mivorio.dev341420.app361163;

import android.os.AsyncTask;

/**
 * A track-info lookup running off the main thread: a screen keeps the running one to cancel it
 * (cancel(true)), and a cancelled lookup answers nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {
}
