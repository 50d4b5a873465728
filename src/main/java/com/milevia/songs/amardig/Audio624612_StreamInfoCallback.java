package com.milevia.songs.amardig;

/**
 * Stream-info callback bound to one item. Metadata is forwarded to showTrackInfo for that item.
 */
final class Audio624612_StreamInfoCallback implements StreamInfoTask.Callback {

	final AudioItem item;

	Audio624612_StreamInfoCallback(Audio624612 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String streamUri, int code) {
		// A status page that could not be fetched or parsed keeps the stream's uri in
		// lastFailedStreamUri; any other code is dropped.
		if (code == StreamInfoTask.ERROR_PARSE || code == StreamInfoTask.ERROR_FETCH)
			activity.lastFailedStreamUri = streamUri;
	}

	final Audio624612 activity;

}
