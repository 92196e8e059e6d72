/*
 * Reads a track's tags in the background with MediaMetadataRetriever and passes the TrackInfo to
 * the callback on the main thread.
 */
package net.mivorio.dev341420.app361163;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file or URI track (execute(String uri)) and answers the callback on the
 * main thread.
 */
public class FileMetadataTask extends TrackInfoTask<String> {
    private final TrackInfoCallback callback;
    /**
     * This stays null when the source cannot be read, so the callback gets null rather than an
     * error.
     */
    private TrackInfo info;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0]);
            info = TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // unreadable: no tags
        } finally {
            try {
                // The retriever is released whether or not reading succeeded.
                retriever.release();
            } catch (IOException e) {
                // the tags are read
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        callback.onTrackInfo(info);
    }
}
