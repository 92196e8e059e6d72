/*
 * Runnable that, when run, removes dialog 3 from the Audio43125 held in outer and then shows a
 * long toast with the unable_to_get_track_info text.
 */
package net.mivorio.dev341420.app361163;

import android.widget.Toast;

// Display an "unable to get track info" Toast
final class Audio43125ErrorRunnable implements Runnable {
    /**
     * Used both as the Toast's Context and as the owner of the dialog.
     */
    final Audio43125 outer;

    Audio43125ErrorRunnable(Audio43125 outerd) {
        outer = outerd;
    }

    @Override
    public final void run() {
        // Closes the waiting dialog before the toast, so both are never shown together.
        outer.removeDialog(3);

        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
