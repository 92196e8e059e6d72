/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package net.mivorio.dev341420.app361163;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio43128 activity;

	TrackInfoErrorRunnable(Audio43128 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
