package com.milevia.songs.amardig;

/**
 * Stream-info callback bound to one item. Metadata is forwarded to showTrackInfo for that item.
 */
final class Audio624612$16 implements StreamInfoTask.Callback {

	final AudioItem item;

	Audio624612$16(Audio624612 audio, AudioItem audioitem) {
		this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		this$0.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the message in lastHtml; all other errors are dropped.
		if (i == -3 || i == -1)
			this$0.lastHtml = s;
	}

	final Audio624612 this$0;

}
