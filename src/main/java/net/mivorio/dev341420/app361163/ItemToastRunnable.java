package net.mivorio.dev341420.app361163;

import android.widget.Toast;

final class ItemToastRunnable implements Runnable
{
	ItemToastRunnable(final Audio43127 owner)
	{
		this.owner = owner;
	}

	final Audio43127 owner;

	@Override
	public final void run()
	{
		// Dismisses the progress dialog before the toast reports that track info is unavailable.
		owner.removeDialog(Audio43127.TRACK_INFO_GET_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
