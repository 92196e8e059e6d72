/*
 * Runnable that removes the DIALOG_GETTING_TRACK_INFO dialog of the Audio43137 it holds and shows
 * a long toast that track info could not be fetched.
 */
package net.mivorio.dev341420.app361163;

import android.widget.Toast;

final class Audio43137ErrorRunnable
  implements Runnable
{
  final Audio43137 this$0;

  Audio43137ErrorRunnable(Audio43137 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(Audio43137.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
