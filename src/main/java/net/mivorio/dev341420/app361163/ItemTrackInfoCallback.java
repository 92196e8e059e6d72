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
		// Dialog 3 is removed before dialog 2 opens.
		owner.removeDialog(3);

		owner.cancelTrackInfoLookup();

		owner.infoTitle = item.title;
		if (trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.refreshControls();

		owner.showDialog(2);
	}

}
