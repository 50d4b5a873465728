package com.milevia.songs.amardig;

import android.content.Context;

import com.milevia.songs.amardig.AudioService.PlaybackState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its current index, shuffle order and repeat mode. Built from the
 * resource arrays by PlaylistBuilder, saved and loaded as JSON by PlaylistLoader.
 */
public class Playlist {

    public enum PlaylistType {
        AUTOMATIC
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Why the list moves on: a user's next, or the end of the current track.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    public String id;
    public String title;
    public String sourcePath;
    /**
     * The asset folder the asset tracks are opened from.
     */
    public String folder;
    public String ownerClassName;
    public int sortOrder;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of the item indices, played in order while shuffling.
     */
    public List<Integer> shuffleOrder;
    public PlaybackState playerState = PlaybackState.Stopped;
    /**
     * When the tracks were built from their source; a saved list keeps it, so its age can be told.
     */
    long lastLoadedMillis;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Takes the playlist the loader has read, leaving the loader FINISHED.
     */
    Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        title = loaded.title;
        sourcePath = loaded.sourcePath;
        folder = loaded.folder;
        ownerClassName = loaded.ownerClassName;
        sortOrder = loaded.sortOrder;
        type = loaded.type;
        items = loaded.items;
        lastLoadedMillis = loader.lastLoadedMillis;
        currentIndex = loaded.currentIndex;
        loader.state = PlaylistLoader.State.FINISHED;
    }

    /**
     * True when the track list holds entries (remote playlists) that must be fetched and expanded.
     */
    static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio624612_track_types)) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Debug hook run before playlists are compared; release builds check nothing here.
     */
    static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Lists with the same id are the same playlist, whatever their order or state.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; past the
     * last track ALL_TRACKS and a manual next wrap to the first, while a completed track with
     * repeat OFF ends the list.
     *
     * @return false when there is no next track to play.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        int position = getPlayPosition() + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            int position = getPlayPosition() - 1;
            currentIndex = getIndexAt(position < 0 ? items.size() - 1 : position);
        }
    }

    private boolean isShuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    private int getPlayPosition() {
        return isShuffling() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int getIndexAt(int position) {
        return isShuffling() ? shuffleOrder.get(position) : position;
    }

    /**
     * Reads a saved playlist from the app's files, or writes one there, as JSON.
     */
    public static class PlaylistLoader {

        public enum State {
            STARTING, RUNNING, FINISHED, CANCELLED
        }

        /**
         * Written by the manager's main thread to stop a load in progress.
         */
        volatile State state = State.STARTING;
        long lastLoadedMillis;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True only for a load that was stopped before it was taken.
         */
        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException. The read playlist is left
         * for new Playlist(loader, context), and the state stays RUNNING until then.
         */
        void load(Context context, String filename) throws IOException {
            if (state == State.STARTING) {
                state = State.RUNNING;
            }
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(context.getFileStreamPath(filename)), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null && state == State.RUNNING) {
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            if (state != State.RUNNING) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.sourcePath = json.optString("sourcePath", null);
                loaded.folder = json.optString("folder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.sortOrder = json.optInt("sortOrder");
                loaded.type = PlaylistType.valueOf(json.getString("type"));
                loaded.currentIndex = json.optInt("currentIndex", -1);
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.getString("uri"), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }
                lastLoadedMillis = json.getLong("lastLoadedMillis");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("sourcePath", playlist.sourcePath);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("sortOrder", playlist.sortOrder);
                json.put("type", playlist.type.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("lastLoadedMillis", playlist.lastLoadedMillis);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("type", item.type.name()));
                }
                json.put("items", tracks);
                Writer writer = new OutputStreamWriter(new FileOutputStream(context.getFileStreamPath(filename)), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
            } catch (JSONException e) {
                throw new IOException("Unable to write playlist " + filename, e);
            }
            state = State.FINISHED;
        }
    }

    /**
     * Builds a playlist from the resource arrays. setTracks copies the entries as they are;
     * addTracks also fetches each remote playlist (.m3u) entry and puts its tracks in its place.
     */
    public static class PlaylistBuilder {

        public enum State {
            STARTING, RUNNING, FINISHED, CANCELLED
        }

        public enum Source {
            RESOURCE_ARRAYS
        }

        public String id;
        public String title;
        public String ownerClassName;
        public int sortOrder;
        public Source source;
        public String folder = "audio";
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        volatile State state = State.STARTING;
        private final List<AudioItem> items = new ArrayList<>();
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String ownerClassName) {
            this.id = id;
            this.ownerClassName = ownerClassName;
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.parse(types[i])));
            }
            return this;
        }

        /**
         * Like setTracks, but a playlist entry is replaced by the tracks it lists. An entry that
         * can't be fetched makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.STARTING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.parse(types[i]);
                if (type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    continue;
                }
                try {
                    expand(files[i], titles[i], descriptions[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
            return this;
        }

        /**
         * Reads an M3U list: "#EXTINF:seconds,title" names the address on the next line, and
         * relative addresses are taken against the list's own.
         */
        private void expand(String listUri, String listTitle, String description) throws IOException {
            URL base = new URL(listUri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + listUri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                String entryTitle = null;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(entryTitle != null ? entryTitle : listTitle, description,
                                new URL(base, line).toString(), AudioItem.Type.AUDIO));
                        entryTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Null when an entry could not be expanded or the build was cancelled.
         */
        public Playlist build() {
            if (failed || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.ownerClassName = ownerClassName;
            playlist.sortOrder = sortOrder;
            playlist.sourcePath = source != null ? source.name() : null;
            playlist.folder = folder;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            playlist.lastLoadedMillis = System.currentTimeMillis();
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = State.FINISHED;
            return playlist;
        }
    }
}
