/*
 * Adapts the result of a status-page fetch for one item to its owner: onStreamInfo forwards the
 * item and its StreamInfo to showTrackInfo, and onError stores the item's uri in lastBadHtml for
 * codes -3 and -1. Every other error code changes nothing.
 */
package net.mivorio.dev341420.app361163;

/**
 * Bound to one item. A success shows that item's track info, while errors only record text on the
 * owner.
 */
final class Audio127631TrackInfoListener implements DataTask.Listener {
    final Audio127631 audio;
    final AudioItem item;

    Audio127631TrackInfoListener(Audio127631 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String result, int code) {
        // Only the codes -3 and -1 keep the item's uri.
        switch (code) {
            case -3:
                audio.lastBadHtml = item.uri;
                break;

            case -1:
                audio.lastBadHtml = item.uri;
                break;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }
}
