package net.mivorio.dev341420.app361163;

final class TrackInfoDataListener implements DataTask.Listener
{
	final Audio43128 activity;
	final AudioItem item;

	TrackInfoDataListener(Audio43128 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String error, int errorCode)
	{
		// Only codes -3 and -1 record the item's uri; all other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = item.uri;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		activity.showTrackInfo(item, streamInfo);
	}
}
