/*
 * DataTask.Listener bound to one AudioItem and the Audio43123 it holds. A stream-info result goes
 * to showTrackInfo together with that item, and an error with code -3 or -1 stores the item's uri
 * in lastBadHtml.
 */
package net.mivorio.dev341420.app361163;

/**
 * Listener for one stream-info request on behalf of the item passed in. Only error codes -3 and -1
 * leave any trace here.
 */
final class Audio43123TrackInfoListener implements DataTask.Listener {
   final Audio43123 this$0;
   final AudioItem val$a;

   Audio43123TrackInfoListener(Audio43123 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void onError(String message, int code) {
      // The message argument is never read, and any other code changes nothing.
      if(code == -3 || code == -1) {
         // Keeps the item's URI, so the screen skips the fetch for it next time; this listener
         // shows nothing to the user.
         this.this$0.lastBadHtml = this.val$a.uri;
      }

   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      this.this$0.showTrackInfo(this.val$a, info);
   }
}
