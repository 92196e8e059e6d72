package net.mivorio.dev341420.app361163;

import android.widget.Toast;

final class Audio127631$19 implements Runnable {
    Audio127631$19(Audio127631 audio) {
        this.audio = audio;
    }

    final Audio127631 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dismisses dialog 3 first. The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
