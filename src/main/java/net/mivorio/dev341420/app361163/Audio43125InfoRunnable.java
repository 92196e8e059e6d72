/*
 * Runnable that opens dialog 2 of the Audio43125 in outer for one AudioItem without any looked-up
 * metadata. It fills the shared trackInfo fields from the item's title and description and from
 * blanks, then refreshes the views before the dialog opens.
 */
package net.mivorio.dev341420.app361163;

// Display dialog with no track info available
final class Audio43125InfoRunnable implements Runnable {
    final Audio43125 outer;
    final AudioItem item;

    Audio43125InfoRunnable(Audio43125 outerd, AudioItem itemd) {
        outer = outerd;
        item = itemd;
    }

    @Override
    public final void run() {
        // Same steps as the case with track info, except that ensureTrackInfoVisible runs before
        // the fields are filled.
        outer.removeDialog(3);

        outer.clearTrackInfo();
        outer.ensureTrackInfoVisible();

        outer.trackInfoTitle = item.title;
        // No track info exists here, so these are always empty.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoViews();

        // The flag is already true by the time showDialog(2) runs.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
