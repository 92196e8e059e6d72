/*
 * DataTask.Listener tied to one AudioItem and the Audio43125 in outer. Results go to
 * outer.showTrackInfo with the item, and errors with code -3 or -1 record the item's uri in
 * outer.lastBadHtml.
 */
package net.mivorio.dev341420.app361163;

// Download callback for the given item
final class Audio43125TrackInfoListener implements DataTask.Listener {
    /**
     * Download callback that records errors on outer and hands results to outer for this item.
     */
    final Audio43125 outer;
    /**
     * Fixed at construction; both callbacks use this same item.
     */
    final AudioItem item;

    Audio43125TrackInfoListener(Audio43125 outerd, AudioItem itemd) {
        outer = outerd;
        item = itemd;
    }

    @Override
    public final void onError(String exceptionMessage, int errorCode) {
        // Only codes -3 and -1 store the item's uri; every other code is ignored.
        if (errorCode == -3 ||
            errorCode == -1) {
            outer.lastBadHtml = item.uri;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        // The item is passed along so outer knows which entry the result belongs to.
        outer.showTrackInfo(item, result);
    }
}
