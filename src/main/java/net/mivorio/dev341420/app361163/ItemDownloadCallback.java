package net.mivorio.dev341420.app361163;

final class ItemDownloadCallback implements DataTask.Listener
{
	ItemDownloadCallback(final Audio43127 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final Audio43127 owner;
	final AudioItem item;

	@Override
	public final void onError(final String message, final int status)
	{
		// Only statuses -3 and -1 record the item's uri on the owner; every other status is ignored.
		if (status == -3 || status == -1)
			owner.lastBadHtml = item.uri;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo)
	{
		owner.displayTrackInfo(item, streamInfo);
	}

}
