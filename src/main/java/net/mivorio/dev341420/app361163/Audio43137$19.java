package net.mivorio.dev341420.app361163;

import android.widget.Toast;

final class Audio43137$19
  implements Runnable
{
  final Audio43137 this$0;

  Audio43137$19(Audio43137 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
