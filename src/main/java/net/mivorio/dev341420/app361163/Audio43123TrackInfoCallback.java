/*
 * TrackInfoCallback that turns one lookup result for a single AudioItem into the track-info dialog
 * of the Audio43123 it holds. It removes dialog 3, clears the shared trackInfo fields and assigns
 * every one of them. Only then does it call updateTrackInfoViews, set showingTrackInfo, make the
 * view visible and open dialog 2.
 */
package net.mivorio.dev341420.app361163;

/**
 * Fills the track-info dialog from looked-up metadata for one item.
 */
final class Audio43123TrackInfoCallback implements TrackInfoCallback {
   final Audio43123 this$0;
   final AudioItem val$a;

   Audio43123TrackInfoCallback(Audio43123 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      // Title and description always come from the item itself, so they show even when info is
      // null.
      this.this$0.trackInfoTitle = this.val$a.title;
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // This path never has a shoutcast value.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.ensureTrackInfoVisible();
      this.this$0.showDialog(2);
   }
}
