/*
 * Shows item info without a lookup result. It closes the progress dialog, resets the activity's
 * track-info fields, fills in only the item's title and description with the rest blank, refreshes
 * the views and opens the item info dialog.
 */
package net.mivorio.dev341420.app361163;

final class Audio43136InfoRunnable implements Runnable {
	
	final Audio43136 outer;
	final AudioItem item;
	
	Audio43136InfoRunnable(Audio43136 parent, AudioItem item) {
		outer = parent;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio43136.PROGRESS_DIALOG_ID);
		outer.clearTrackInfo();
		outer.ensureTrackInfoVisible();
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio43136.ITEM_INFO_DIALOG_ID);
	}

}
