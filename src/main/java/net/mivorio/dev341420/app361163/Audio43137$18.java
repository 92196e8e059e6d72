package net.mivorio.dev341420.app361163;

final class Audio43137$18
  implements Runnable
{
  final Audio43137 this$0;
  final AudioItem val$item;

  Audio43137$18(Audio43137 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    // The same display as the track-info callback, but artist, album and year are always empty.
    this$0.removeDialog(3);
    Audio43137.access$5400(this$0);
    Audio43137.access$5600(this$0);
    this$0.infoTitle = this.val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoShoutcast = "";
    this$0.infoDescription = this.val$item.description;
    Audio43137.access$5100(this$0);
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }
}
