package net.mivorio.dev341420.app361163;

final class Audio127631$17 implements TrackInfoCallback {
    final Audio127631 audio;
    final AudioItem item;

    Audio127631$17(Audio127631 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismisses dialog 3 before the fields are refilled.
        audio.removeDialog(3);

        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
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

        audio.showDialog(2);
    }
}
