package net.mivorio.dev341420.app361163;

final class Audio43136TrackInfoListener implements DataTask.Listener {
	
	final Audio43136 outer;
	final AudioItem item;
	
	Audio43136TrackInfoListener(Audio43136 parent, AudioItem item) {
		outer = parent;
		this.item = item;
	}

	@Override
	public final void onError(String html, int result) {
		// Keeps the item's uri only for results -3 and -1; other results leave lastBadHtml unchanged.
		if (result == -3
				|| result == -1)
			outer.lastBadHtml = this.item.uri;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		outer.showTrackInfo(this.item, streamInfo);
	}

}
