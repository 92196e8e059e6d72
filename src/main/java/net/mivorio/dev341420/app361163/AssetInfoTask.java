/*
 * Reads the tag metadata of a track packed in the app's assets and passes it to one
 * TrackInfoCallback. doInBackground keeps the result in the info field and onPostExecute hands
 * that field on, so a failed read reaches the callback as null.
 */
package net.mivorio.dev341420.app361163;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track (execute(AssetFileDescriptor), which it closes) and answers
 * the callback on the main thread.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;
    private TrackInfo info;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used; its start offset and length pick the track's bytes
        // out of the packed asset data.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            info = TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // unreadable: no tags
        } finally {
            // Runs on success and on failure, so the retriever is released and the descriptor
            // closed after every read attempt.
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                // the tags are read
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // info is still null when setDataSource or TrackInfo.read threw, so the callback must
        // accept null.
        callback.onTrackInfo(info);
    }
}
