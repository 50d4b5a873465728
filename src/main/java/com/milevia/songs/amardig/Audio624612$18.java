package com.milevia.songs.amardig;

/**
 * Opens the track-info dialog for one item with only title and description filled, after
 * dismissing dialog 3.
 */
final class Audio624612$18 implements Runnable {

	final AudioItem item;

	Audio624612$18(Audio624612 audio, AudioItem audioitem) {
		this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio624612.clearTrackInfo(this$0);
		Audio624612.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio624612.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio624612 this$0;

}
