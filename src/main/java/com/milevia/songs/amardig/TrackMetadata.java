package com.milevia.songs.amardig;

/**
 * What a track info lookup found: a title and, for a live stream, the figures of its server's
 * status page. The one empty() instance stands for "nothing found"; callers compare by reference.
 */
final class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String title;

    /** STREAMSTATUS of the status page; non-zero when the source is connected. */
    public int status;
    public int currentListeners;
    /** The listener slots of the server (MAXLISTENERS), shown as "current of max". */
    public int maxCurrentListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    TrackMetadata(String title) {
        this.title = title != null ? title : "";
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }
}
