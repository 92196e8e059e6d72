/*
 * Closes the progress dialog on the activity it was built with and shows a long toast saying track
 * info could not be fetched.
 */
package net.mivorio.dev341420.app361163;

import android.widget.Toast;

final class Audio43136ErrorRunnable implements Runnable {
	
	final Audio43136 outer;
	
	Audio43136ErrorRunnable(Audio43136 parent) {
		outer = parent;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio43136.PROGRESS_DIALOG_ID);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
