package com.milevia.songs.amardig;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio624612$19 implements Runnable {

	Audio624612$19(Audio624612 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio624612 this$0;

}
