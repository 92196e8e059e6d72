package net.mivorio.dev341420.app361163;

final class ItemDialogRunnable implements Runnable
{
	ItemDialogRunnable(final Audio43127 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final Audio43127 owner;
	final AudioItem item;

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		owner.cancelTrackInfoLookup();
		owner.refreshControls();

		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
