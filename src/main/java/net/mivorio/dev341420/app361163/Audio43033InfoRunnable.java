/*
 * Runnable that shows the track-info dialog of the Audio43033 it holds using only one AudioItem.
 * It removes dialog 3, clears the fields and makes the view visible. It then takes title and
 * description from the item, blanks artist, album, year and shoutcast, refreshes the views and
 * opens dialog 2.
 */
package net.mivorio.dev341420.app361163;

/**
 * Fallback that shows the item's own title and description with every looked-up field blank.
 */
final class Audio43033InfoRunnable implements Runnable {
   final Audio43033 this$0;
   final AudioItem val$a;

   Audio43033InfoRunnable(Audio43033 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void run() {
      // Unlike the metadata path, this one makes the view visible before the fields are set.
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.ensureTrackInfoVisible();
      this.this$0.trackInfoTitle = this.val$a.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      this.this$0.updateTrackInfoViews();
      // The flag is already true by the time showDialog(2) runs.
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
