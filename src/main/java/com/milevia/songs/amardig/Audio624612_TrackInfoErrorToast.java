/*
 * Removes the activity's dialog 3, then shows the unable_to_get_track_info string as a long toast,
 * when run.
 */
package com.milevia.songs.amardig;

import android.widget.Toast;

final class Audio624612_TrackInfoErrorToast implements Runnable {

	Audio624612_TrackInfoErrorToast(Audio624612 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio624612 activity;

}
