/*
 * Runnable that shows the DIALOG_TRACK_INFO dialog of the Audio43137 it holds for one AudioItem
 * when no looked-up metadata is used. The info fields get the item's title and description, and
 * blanks everywhere else.
 */
package net.mivorio.dev341420.app361163;

final class Audio43137InfoRunnable
  implements Runnable
{
  final Audio43137 this$0;
  final AudioItem val$item;

  Audio43137InfoRunnable(Audio43137 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    // The same display as the track-info callback, but artist, album and year are always empty.
    this$0.removeDialog(Audio43137.DIALOG_GETTING_TRACK_INFO);
    this$0.clearTrackInfo();
    // The view is made visible right after clearing, before any field is filled.
    this$0.ensureTrackInfoVisible();
    this$0.infoTitle = this.val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoShoutcast = "";
    this$0.infoDescription = this.val$item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(Audio43137.DIALOG_TRACK_INFO);
  }
}
