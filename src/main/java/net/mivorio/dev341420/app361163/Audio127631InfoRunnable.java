/*
 * Shows the track-info dialog for an item using only what the item itself carries, once no tag or
 * status result is available. It removes the progress dialog, forgets the owner's running lookup,
 * writes the item's title and description into the owner's trackInfo fields with every other field
 * blank, refreshes the dialog views, and only then marks the dialog as showing and opens it.
 */
package net.mivorio.dev341420.app361163;

final class Audio127631InfoRunnable implements Runnable {
    final Audio127631 audio;
    final AudioItem item;

    Audio127631InfoRunnable(Audio127631 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio127631.GETTING_DIALOG);

        audio.clearTrackInfo();
        // Here the state refresh runs before the fields are filled and before showingTrackInfo is
        // set, unlike the TrackInfoCallback path.
        audio.ensureTrackInfoVisible();
        audio.trackInfoTitle = item.title;
        // Only the title and description are known on this path.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.showDialog(Audio127631.TRACK_INFO_DIALOG);
    }
}
