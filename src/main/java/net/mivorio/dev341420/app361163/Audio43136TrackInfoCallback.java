/*
 * Receives a track-info lookup result for one item and shows it on the activity. It closes the
 * progress dialog, fills the track-info fields from the result and the item, refreshes the views
 * and opens the item info dialog.
 */
package net.mivorio.dev341420.app361163;

final class Audio43136TrackInfoCallback implements TrackInfoCallback {
	
	final Audio43136 outer;
	final AudioItem item;
	
	Audio43136TrackInfoCallback(Audio43136 parent, AudioItem item) {
		outer = parent;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		outer.removeDialog(Audio43136.PROGRESS_DIALOG_ID);
		outer.clearTrackInfo();
		outer.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to blank rather
		// than left from an earlier item.
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.ensureTrackInfoVisible();
		outer.showDialog(Audio43136.ITEM_INFO_DIALOG_ID);
	}

}
