/*
 * Fills the owner's track-info fields from a TrackInfo result and an AudioItem, then shows the
 * track-info dialog. Title and description always come from the item; a null TrackInfo leaves
 * artist, album and year empty, and shoutcast is always blank.
 */
package net.mivorio.dev341420.app361163;

final class ItemTrackInfoCallback implements TrackInfoCallback
{
	ItemTrackInfoCallback(final Audio43127 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final Audio43127 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// The progress dialog is removed before the track-info dialog opens.
		owner.removeDialog(Audio43127.TRACK_INFO_GET_DIALOG);

		owner.clearTrackInfo();

		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.ensureTrackInfoVisible();

		owner.showDialog(Audio43127.TRACK_INFO_DIALOG);
	}

}
