/*
 * Handles the track info that arrives for one item: resets the activity's track-info fields, fills
 * them from the item and the info, refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.milevia.songs.amardig;

final class Audio624612_TrackInfoCallback
	implements TrackInfoCallback {

	final AudioItem item;

	Audio624612_TrackInfoCallback(Audio624612 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio624612.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			// Null info still opens the dialog, with these three left blank.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio624612.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio624612.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}

	final Audio624612 activity;

}
