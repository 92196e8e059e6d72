package net.mivorio.dev341420.app361163;

final class Audio43137$17
  implements TrackInfoCallback
{
  final Audio43137 this$0;
  final AudioItem val$item;

  Audio43137$17(Audio43137 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Audio43137.access$5400(this$0);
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
    // Every info field is assigned before showDialog(2) is called.
    this$0.infoShoutcast = "";
    this$0.infoDescription = this.val$item.description;
    Audio43137.access$5100(this$0);
    this$0.trackInfoShown = true;
    Audio43137.access$5600(this$0);
    this$0.showDialog(2);
  }
}
