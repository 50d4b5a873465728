package com.milevia.songs.amardig;

/**
 * Fills the track-info fields for one item and opens dialog 2 after dismissing dialog 3.
 */
final class Audio624612$17
	implements TrackInfoCallback {

	final AudioItem item;

	Audio624612$17(Audio624612 audio, AudioItem audioitem) {
		this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio624612.clearTrackInfo(this$0);
		this$0.trackInfoTitle = item.title;
		// A null result still opens the dialog, with title and description but blank artist, album
		// and year.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio624612.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Audio624612.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}

	final Audio624612 this$0;

}
