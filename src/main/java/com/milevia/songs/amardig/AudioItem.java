package com.milevia.songs.amardig;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset (uri relative to the playlist folder), a remote file, a remote
 * playlist to expand, or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The track kinds of the Audio624612_track_types array, by lower-case name.
     */
    public enum Type {
        AUDIO, PLAYLIST, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        static Type parse(String name) {
            return name == null || name.length() == 0 ? AUDIO : valueOf(name.trim().toUpperCase());
        }
    }

    private static final AudioItem NONE = new AudioItem("", "", "", Type.AUDIO);

    public String title;
    public String description;
    public String uri;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    /**
     * The shared empty item, for "nothing is playing".
     */
    public static AudioItem none() {
        return NONE;
    }

    /**
     * Trims the address and drops a trailing slash, so "http://a/b/ " and "http://a/b" match.
     */
    public static String normalizeUri(String uri) {
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True when both are null, or both have the same normalised address.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Remote files can be downloaded to the cache; assets and live streams can't.
     */
    public boolean isCacheable() {
        return hasWebUri() && !type.isLiveStream();
    }

    /**
     * An address with no scheme names a file in the playlist's asset folder.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
