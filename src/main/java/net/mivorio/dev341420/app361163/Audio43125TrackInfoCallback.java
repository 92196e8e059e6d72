/*
 * TrackInfoCallback that fills the Audio43125 track-info fields for one AudioItem from a lookup
 * result and then shows dialog 2. The steps run in order: remove dialog 3, clear, assign every
 * field, refresh the views, set showingTrackInfo, make the view visible, open the dialog.
 */
package net.mivorio.dev341420.app361163;

// Called with the track info for the given item.
final class Audio43125TrackInfoCallback implements TrackInfoCallback {
    final Audio43125 outer;
    final AudioItem item;

    Audio43125TrackInfoCallback(Audio43125 outerd, AudioItem itemd) {
        outer = outerd;
        item = itemd;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Remove the "please wait" dialog
        outer.removeDialog(3);

        // Runs before the fields below are filled, unlike updateTrackInfoViews.
        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;
        // A null trackInfo is accepted: artist, album and year then fall back to empty strings, so
        // this path leaves none of them null.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared here; title and description always come from the item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();

        // Set before ensureTrackInfoVisible and the dialog are shown.
        outer.showingTrackInfo = true;
        outer.ensureTrackInfoVisible();
        outer.showDialog(2);
    }
}
