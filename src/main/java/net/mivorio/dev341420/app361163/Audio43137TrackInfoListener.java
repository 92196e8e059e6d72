/*
 * DataTask.Listener for one AudioItem. A stream-info result calls showTrackInfo on the Audio43137
 * it holds, and an error may record the item's uri in lastBadHtml; the html argument is never
 * read.
 */
package net.mivorio.dev341420.app361163;

final class Audio43137TrackInfoListener
  implements DataTask.Listener
{
  final Audio43137 this$0;
  final AudioItem val$item;

  Audio43137TrackInfoListener(Audio43137 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Keeps the item's uri only for error codes -3 and -1; any other code leaves lastBadHtml
    // unchanged.
    if ((errorCode == -3) || (errorCode == -1))
      this$0.lastBadHtml = val$item.uri;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    // Passes on the item captured when this listener was created.
    this$0.showTrackInfo(val$item, streamInfo);
  }
}
