/*
 * Fills the activity's track-info fields from an AudioItem alone: title and description from the
 * item, with artist, album, year and shoutcast empty. It then refreshes the views, marks track
 * info as showing and replaces dialog 3 with dialog 2. Unlike TrackInfoReadyCallback, it uses no
 * TrackInfo data.
 */
package net.mivorio.dev341420.app361163;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio43128 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio43128 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
                // Here ensureTrackInfoVisible comes before the fields are filled.
                // TrackInfoReadyCallback calls it after updateTrackInfoViews.
                activity.ensureTrackInfoVisible();
                activity.trackInfoTitle = item.title;
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.updateTrackInfoViews();
                activity.showingTrackInfo = true;
                activity.showDialog(2);
	}
}
