/*
 * Shows the track-info dialog for an AudioItem in place of the progress dialog, filling in only
 * the title and description from the item and blanking the artist, album, year and shoutcast
 * fields.
 */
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
		owner.removeDialog(Audio43127.TRACK_INFO_GET_DIALOG);

		owner.clearTrackInfo();
		owner.ensureTrackInfoVisible();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.showDialog(Audio43127.TRACK_INFO_DIALOG);
	}
}
