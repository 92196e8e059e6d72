/*
 * TrackInfoCallback that, for one AudioItem, replaces the DIALOG_GETTING_TRACK_INFO dialog of the
 * Audio43137 it holds with DIALOG_TRACK_INFO. Title and description come from the item, and
 * artist, album and year come from the lookup result when there is one. infoShoutcast is always
 * blank, and the views are refreshed before the dialog opens.
 */
package net.mivorio.dev341420.app361163;

final class Audio43137TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio43137 this$0;
  final AudioItem val$item;

  Audio43137TrackInfoCallback(Audio43137 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(Audio43137.DIALOG_GETTING_TRACK_INFO);
    this$0.clearTrackInfo();
    this$0.infoTitle = this.val$item.title;
    // With no track info, artist, album and year become empty strings rather than null.
    if (trackInfo != null)
    {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoAlbum = trackInfo.album;
      this$0.infoYear = trackInfo.year;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    // Every info field is assigned before the track-info dialog is shown.
    this$0.infoShoutcast = "";
    this$0.infoDescription = this.val$item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.ensureTrackInfoVisible();
    this$0.showDialog(Audio43137.DIALOG_TRACK_INFO);
  }
}
