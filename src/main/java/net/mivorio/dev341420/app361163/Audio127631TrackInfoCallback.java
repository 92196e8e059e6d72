/*
 * Receives the tag metadata read for one item and shows it in the owner's track-info dialog. The
 * title and description always come from the item, while artist, album and year come from the
 * result and are blanked when it is null. The stream-status field is always cleared, the views are
 * refreshed, and the dialog is opened last.
 */
package net.mivorio.dev341420.app361163;

final class Audio127631TrackInfoCallback implements TrackInfoCallback {
    final Audio127631 audio;
    final AudioItem item;

    Audio127631TrackInfoCallback(Audio127631 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismisses the progress dialog before the fields are refilled.
        audio.removeDialog(Audio127631.GETTING_DIALOG);

        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result, as a failed tag read delivers, blanks all three tag fields instead of
        // failing.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoViews();
        // Set after the views are updated and before the state refresh, so the refresh sees it as
        // true.
        audio.showingTrackInfo = true;
        audio.ensureTrackInfoVisible();

        audio.showDialog(Audio127631.TRACK_INFO_DIALOG);
    }
}
