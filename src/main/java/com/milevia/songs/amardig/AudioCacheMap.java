package com.milevia.songs.amardig;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache of one cache file: a CacheItem per uri, oldest first. The activity's sync task,
 * the loader, the saver and the updater reach a map from other threads, so every access is
 * synchronized on the map. Listeners are called outside the lock.
 *
 * When a new entry takes the map over its capacity, the oldest entry that is neither cached
 * (pinned) nor queued or downloading is dropped; a file it still had is deleted and reported to the
 * deleteListener.
 *
 * File format (read / write), a DataOutputStream: int FORMAT_VERSION, int entry count, then per
 * entry: UTF uri, UTF state name, boolean pinned, UTF filename, int size, int progress.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /**
     * The "no cache" marker: holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FORMAT_VERSION = 1;
    private static final String DIRECTORY = "Android/data/com.milevia.songs.amardig/cache/audio";

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    public DeleteListener deleteListener;
    public AudioCacheListener.StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The uri's entry itself, or CacheItem.empty() when the map has none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            changed = item.state != state;
            item.state = state;
        }
        if (changed) {
            notifyStatus(uri, state);
        }
        trim();
    }

    public void setItemProgress(String uri, int progress, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.progress = progress;
            changed = item.state != state;
            item.state = state;
        }
        if (changed) {
            notifyStatus(uri, state);
        }
        trim();
    }

    public void setCached(String uri, boolean cached) {
        synchronized (this) {
            obtain(uri).pinned = cached;
        }
        trim();
    }

    public void setFilename(String uri, String filename) {
        synchronized (this) {
            obtain(uri).filename = filename;
        }
        trim();
    }

    public void setItemSize(String uri, int size) {
        synchronized (this) {
            obtain(uri).size = size;
        }
        trim();
    }

    /**
     * The folder of the cached files: the app's cache folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /**
     * The full path of the uri's file, or "" when the entry has no file name.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        if (item == null || item.filename == null || item.filename.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.filename).getAbsolutePath();
    }

    /**
     * The extension of the uri's last path segment, without the dot ("wav" for
     * "http://host/media/tone.wav?x=1"), or "" when it has none.
     */
    public String getExtension(String uri) {
        String path = uri;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        path = path.substring(path.lastIndexOf('/') + 1);
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1);
    }

    /**
     * A file name for the uri's download: the hex hash of the uri plus its extension, with "_N"
     * added until no file in the directory has it.
     */
    public String generateFilename(String uri) {
        String extension = getExtension(uri);
        String suffix = extension.length() > 0 ? "." + extension : "";
        String base = String.format(Locale.US, "%08x", uri.hashCode());
        String name = base + suffix;
        for (int n = 1; new File(getDirectory(), name).exists(); n++) {
            name = base + "_" + n + suffix;
        }
        return name;
    }

    /**
     * Folds the other map's entries into this one; where both hold a uri, the other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // the entries are copied, so the two maps share no item
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = new CacheItem();
                item.state = from.state;
                item.pinned = from.pinned;
                item.filename = from.filename;
                item.size = from.size;
                item.progress = from.progress;
                copy.put(entry.getKey(), item);
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
        trim();
    }

    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(FORMAT_VERSION);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.pinned);
            data.writeUTF(item.filename != null ? item.filename : "");
            data.writeInt(item.size);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * Adds the entries of a stream written by write(). Throws IOException for another format.
     */
    public synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int version = data.readInt();
        if (version != FORMAT_VERSION) {
            throw new IOException("Unknown audio cache format " + version);
        }
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String uri = data.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.pinned = data.readBoolean();
            item.filename = data.readUTF();
            item.size = data.readInt();
            item.progress = data.readInt();
            items.put(uri, item);
        }
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /**
     * Drops the oldest droppable entries while the map is over capacity, then deletes their files.
     */
    private void trim() {
        Map<String, String> dropped = new LinkedHashMap<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            while (items.size() > capacity && it.hasNext()) {
                Map.Entry<String, CacheItem> entry = it.next();
                CacheItem item = entry.getValue();
                if (!item.pinned && item.state != CacheItem.CacheState.QUEUED
                        && item.state != CacheItem.CacheState.DOWNLOADING) {
                    String path = item.filename != null && item.filename.length() > 0
                            ? new File(getDirectory(), item.filename).getAbsolutePath() : "";
                    it.remove();
                    dropped.put(entry.getKey(), path);
                }
            }
        }
        for (Map.Entry<String, String> entry : dropped.entrySet()) {
            File file = new File(entry.getValue());
            if (entry.getValue().length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(entry.getKey(), entry.getValue(), deleted);
                }
            }
        }
    }
}
