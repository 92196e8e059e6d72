package net.mivorio.dev341420.app361163;

final class Audio43137$16
  implements DataTask.DataTaskListener
{
  final Audio43137 this$0;
  final AudioItem val$item;

  Audio43137$16(Audio43137 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onBadHtml(String html, int errorCode)
  {
    // Keeps the page text only for error codes -3 and -1; any other code leaves lastBadHtml
    // unchanged.
    if ((errorCode == -3) || (errorCode == -1))
      this$0.lastBadHtml = html;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    // Passes on the item captured when this listener was created.
    Audio43137.access$3300(this$0, this.val$item, streamInfo);
  }
}
