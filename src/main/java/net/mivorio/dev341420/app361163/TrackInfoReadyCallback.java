/*
 * Given a TrackInfo result, fills the activity's track-info fields, taking artist, album and year
 * from it and title and description from the item. It refreshes the views before making them
 * visible and showing dialog 2.
 */
package net.mivorio.dev341420.app361163;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
	final Audio43128 activity;
	final AudioItem item;

	TrackInfoReadyCallback(Audio43128 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.ensureTrackInfoVisible();
		activity.showDialog(2);
	}
}
