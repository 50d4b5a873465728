/*
 * Runs on the activity to swap dialog 3 for dialog 2, filling every track-info field before
 * updateTrackInfoViews and showDialog so the dialog shows this item.
 */
package com.milevia.songs.amardig;

/**
 * Opens the track-info dialog for one item with only title and description filled, after
 * dismissing dialog 3.
 */
final class Audio624612_ShowBasicTrackInfo implements Runnable {

	final AudioItem item;

	Audio624612_ShowBasicTrackInfo(Audio624612 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio624612.clearTrackInfo(activity);
		Audio624612.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		// Blanked rather than left over from an earlier item, since no metadata is fetched on this
		// path.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio624612.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio624612 activity;

}
