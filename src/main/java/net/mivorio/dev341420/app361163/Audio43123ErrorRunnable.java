/*
 * Runnable that, when run, removes dialog 3 from the Audio43123 it holds and then shows a long
 * toast with the unable_to_get_track_info text.
 */
package net.mivorio.dev341420.app361163;

import android.widget.Toast;

/**
 * Shown when track info cannot be fetched.
 */
final class Audio43123ErrorRunnable implements Runnable {
   final Audio43123 this$0;

   Audio43123ErrorRunnable(Audio43123 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
