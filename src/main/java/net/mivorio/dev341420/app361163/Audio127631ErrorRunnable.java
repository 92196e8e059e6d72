/*
 * Closes the owner's GETTING_DIALOG and shows a long toast saying that the track info could not be
 * fetched.
 */
package net.mivorio.dev341420.app361163;

import android.widget.Toast;

final class Audio127631ErrorRunnable implements Runnable {
    Audio127631ErrorRunnable(Audio127631 audio) {
        this.audio = audio;
    }

    final Audio127631 audio;

    @Override
    public final void run() {
        audio.removeDialog(Audio127631.GETTING_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
