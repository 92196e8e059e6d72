package net.mivorio.dev341420.app361163;

// Download callback for the given item
final class Audio43125$16 implements MetadataLoadTask.DownloadCallback {
    /**
     * Download callback that records errors on outer and hands results to outer for this item.
     */
    final Audio43125 outer;
    final AudioItem item;

    Audio43125$16(Audio43125 outerd, AudioItem itemd) {
        outer = outerd;
        item = itemd;
    }

    @Override
    public final void onStatus(String exceptionMessage, int errorCode) {
        // Only codes -3 and -1 store the message; every other code is ignored.
        if (errorCode == -3 ||
            errorCode == -1) {
            outer.downloadErrorMessage = exceptionMessage;
        }
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        // The item is passed along so outer knows which entry the result belongs to.
        Audio43125.access$3300(outer, item, result);
    }
}
