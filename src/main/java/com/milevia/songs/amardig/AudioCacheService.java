/*
 * Keeps one in-memory cache map of audio downloads, tied to a named cache file, and runs the
 * loading, saving, downloading and deleting of entries by starting worker services and reacting to
 * their local broadcasts. Commands arrive through onStartCommand or bound callers, results come
 * back to four inner receivers registered in onCreate, and each outcome is re-broadcast under the
 * AudioCache.broadcast actions. A static registry maps file names to maps so the workers and later
 * instances can reach the same map by name. Only one load and one save are tracked at a time.
 * Downloads hold the service in the foreground through a counter that terminal download events
 * count back down to zero, at which point unsaved changes are saved.
 */
package com.milevia.songs.amardig;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers are registered in onCreate and unregistered in onDestroy, so broadcasts that arrive
 * outside that window reach none of this instance's handlers.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Stays null until the first putCache call creates it as a ConcurrentHashMap, so getCache
     * returns null before any map has been registered.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Set in onCreate; every broadcast this class sends or receives goes through this in-process
     * manager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional extra listener; the status listener below forwards each change to it after
     * broadcasting, and only when it is non-null.
     */
    private AudioCacheListener.StatusListener listener;
    /**
     * Attached as the delete listener of every map the service adopts. A successful delete
     * broadcasts DELETED with the uri and path; a failed one broadcasts ERROR with a message built
     * from the unable_to_delete_file string and the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Name of the file whose save is in flight. saveCache refuses to start a second save of the
     * same name while it is set, and the saver receiver clears it on SAVED, CANCELLED or ERROR for
     * that name.
     */
    private String savingFilename;
    /**
     * The file the current map belongs to. download passes it to FileDownloader, and
     * FileDownloaderReceiver compares it with the echoed name to decide whether a result belongs
     * to this map.
     */
    String currentFilename = "";
    /**
     * Built with the same 1024 that defaultCacheSize returns; its status listener is attached
     * later, in onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(1024, deleteCallback);
    /**
     * A load waiting for the in-flight save to end; the saver receiver starts it once the save
     * finishes, and loadFile and LOADED clear it when they handle the same name.
     */
    private String queuedFilename = "";
    /**
     * Compared with lastSaveTime by hasUnsavedChanges; stamped on every status change and on every
     * adopted load or merge.
     */
    private long lastChangeTime;
    /**
     * Number of started downloads still holding the service in the foreground. It rises in
     * startForeground(Notification), falls on terminal download events, and is clamped at zero,
     * where the service saves and leaves the foreground.
     */
    private int foregroundCount;
    /**
     * Name of the file whose load is in flight; loadFile skips a repeat request for the same name,
     * and loader results for other names are not treated as finishing it.
     */
    private String loadingFilename;
    /**
     * Stamped only when a matching SAVED broadcast arrives. A cancelled or failed save leaves it
     * unchanged, so changes stay counted as unsaved.
     */
    private long lastSaveTime;
    // Keys of downloads that were started and have not finished yet
    private Set<String> pendingDownloads;
    /**
     * Attached to every map the service adopts. Stamping lastChangeTime first makes
     * hasUnsavedChanges true, so a later saveIfChanged writes the change; the STATUS_CHANGE
     * broadcast and the optional listener follow.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheState cacheState) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChanged(file, cacheState);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(file, cacheState);
            }
        }
    };
    /**
     * Each receiver is created and registered once in onCreate, guarded by a null check, and set
     * back to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles loader results. Only a load of the current file, or a merge request, changes the
     * cache here.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A true MERGE_AND_DELETE extra marks a load made to fold another file into the
            // current map, not to switch files. Every branch below checks it before touching the
            // loading state.
            String action = intent.getAction();
            if ("com.milevia.songs.amardig.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String _filename = intent.getStringExtra("com.milevia.songs.amardig.extra.FILENAME");
                if (_filename != null && _filename.length() > 0) {
                    if (intent.getBooleanExtra("com.milevia.songs.amardig.extra.MERGE_AND_DELETE", false)) {
                        // A merge request naming the current file itself ends here without any
                        // broadcast.
                        if (_filename != null && _filename.length() > 0 && !_filename.equals(currentFilename)) {
                            // The loaded map is looked up in the static registry by name; if
                            // nothing is registered under that name, the broadcast is dropped.
                            AudioCacheMap merged = AudioCacheService.getCache(_filename);
                            if (merged != null) {
                                if (merged != null) {
                                    merged.deleteListener = deleteCallback;
                                    merged.statusListener = statusListener;
                                    // merge is called on the loaded map with the current map as
                                    // its argument. It is skipped when both are the same object or
                                    // there is no current map.
                                    if (!(merged == cache || cache == null)) {
                                        merged.merge(cache);
                                    }
                                    // The loaded map becomes the current map and is registered
                                    // under currentFilename, so the next save of the current file
                                    // writes the combined content.
                                    cache = merged;
                                    putCache(currentFilename, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in a FileDeleteTask whose
                                // result is ignored.
                                File fileToDelete = getFileStreamPath(_filename);
                                String filePath = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean deleted) {
                                            // the merged file is only cleaned up, the result is not needed
                                        }
                                    }).execute(filePath);
                                }
                                // The source name is flagged as not found in preferences, so
                                // isNotFound reports it gone, and its registry entry is dropped so
                                // getCache no longer returns it.
                                AudioCacheService.markNotFound(AudioCacheService.this, _filename);
                                if (!(_filename == null || _filename.length() <= 0 || caches == null)) {
                                    caches.remove(_filename);
                                }
                                // Stamping the change time makes the merged content count as
                                // unsaved.
                                lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(_filename);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    // An ordinary load is adopted only if its file is still current. loadCache is
                    // called while loadingFilename still equals this name, so if the registry has
                    // no map, loadCache's own loadFile call is skipped and no second load starts.
                    if (_filename.equals(currentFilename)) {
                        AudioCacheService.this.loadCache(_filename, true);
                        if (_filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(_filename);
                        loadingFilename = "";
                    } else if (_filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.milevia.songs.amardig.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.milevia.songs.amardig.extra.FILENAME");
                // A cancellation is reported only when it matches the load in flight.
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.milevia.songs.amardig.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.milevia.songs.amardig.extra.FILENAME");
                // When the missing file was a merge source, its name is recorded as gone and no
                // error is broadcast. Otherwise a generic error is sent, but only if this was the
                // load in flight.
                if (intent.getBooleanExtra("com.milevia.songs.amardig.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.milevia.songs.amardig.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.milevia.songs.amardig.extra.FILENAME");
                // Errors from merge loads are dropped silently; an error for the load in flight
                // broadcasts a generic error and frees the slot.
                if (!intent.getBooleanExtra("com.milevia.songs.amardig.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the results of saves started by saveCache. All three outcomes clear savingFilename
     * and start any queued load; only SAVED records the save time and re-broadcasts SAVED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String _filename;
            if ("com.milevia.songs.amardig.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                _filename = intent.getStringExtra("com.milevia.songs.amardig.extra.FILENAME");
                if (_filename != null && _filename.equals(savingFilename)) {
                    // The arrival time of the broadcast is recorded, not the request time, so
                    // hasUnsavedChanges stays false until a status change after this moment.
                    lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(_filename);
                    savingFilename = "";
                    // A load queued behind the save is started only after the save has ended, and
                    // the queue is emptied.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.milevia.songs.amardig.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                _filename = intent.getStringExtra("com.milevia.songs.amardig.extra.FILENAME");
                if (_filename != null && _filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(_filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.milevia.songs.amardig.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                _filename = intent.getStringExtra("com.milevia.songs.amardig.extra.FILENAME");
                if (_filename != null && _filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a cache file other than the current one. Only results for keys still pending
     * release a foreground unit.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.milevia.songs.amardig.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.milevia.songs.amardig.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.milevia.songs.amardig.extra.PATH");
                    // The autoplay intent is fired before the bookkeeping, so playback can start
                    // while the DOWNLOADED broadcast is still going out.
                    if (intent.getBooleanExtra("com.milevia.songs.amardig.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.milevia.songs.amardig.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // CanceledException means the PendingIntent's creator has
                                // cancelled it; it is ignored so that the download result is still
                                // broadcast.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                // The set goes back to null when empty, so isPendingDownload
                                // returns false straight away; addPendingDownload creates it again
                                // when needed.
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // Releases the unit taken in download. At zero the counter is clamped,
                        // unsaved changes are saved, and stopForeground(true) also removes the
                        // notification.
                        AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    // A key that was not pending is still reported as downloaded, but no
                    // foreground unit is released for it.
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.milevia.songs.amardig.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.milevia.songs.amardig.extra.KEY");
                // A cancel or error for a key that is not pending is ignored; no broadcast is sent
                // for either outcome.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.milevia.songs.amardig.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.milevia.songs.amardig.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event counts when it was started for the current file or
     * its uri is in the current map; the DOWNLOADED branch also hands results for other files to
     * the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache file name that download stored when the download started, echoed back by
            // the downloader.
            String _filename = intent.getStringExtra("com.milevia.songs.amardig.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while "a" is current, then "b" is loaded. The DOWNLOADED
            // event carries "a", so isCurrent is false and the map is updated only if it also
            // holds the uri.
            boolean isCurrent = _filename != null && _filename.equals(currentFilename);
            boolean wasPending;
            String fromUri;
            if ("com.milevia.songs.amardig.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.milevia.songs.amardig.extra.FROM_URI");
                // The uri is added to the pending set even if download already added it; the set
                // keeps a single copy.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.milevia.songs.amardig.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            } else if ("com.milevia.songs.amardig.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.milevia.songs.amardig.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.hasItem(fromUri)) {
                        String _path = intent.getStringExtra("com.milevia.songs.amardig.extra.TO_PATH");
                        AudioCacheService.this.cache.setCached(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.milevia.songs.amardig.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.milevia.songs.amardig.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Worked out before the removal below, because after it isPendingDownload
                        // would always return false. Results for the current file release a unit
                        // even when the key was not pending.
                        wasPending = isCurrent || AudioCacheService.this.isPendingDownload(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, _path);
                        if (wasPending) {
                            AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // This runs even after the current map was updated above, so a uri present in
                    // both maps is also recorded in its own cache file.
                    if (!isCurrent) {
                        // the download belongs to another cache file, so that file is updated separately
                        String toPath = intent.getStringExtra("com.milevia.songs.amardig.extra.TO_PATH");
                        // All three strings must be non-empty; otherwise nothing is handed off.
                        if (!(_filename == null || _filename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty())) {
                            // All extras of the downloader event are copied first, so AUTOPLAY and
                            // AUTOPLAY_INTENT travel along. The three puts that follow set the
                            // name, key and path under the names the updater reads.
                            Intent updaterIntent = new Intent("com.milevia.songs.amardig.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.milevia.songs.amardig.extra.AUDIO_CACHE_FILENAME", _filename);
                            updaterIntent.putExtra("com.milevia.songs.amardig.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.milevia.songs.amardig.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // plain startService below it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.milevia.songs.amardig.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.milevia.songs.amardig.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasItem(fromUri))) {
                    // Missing extras read as 0. setProgress takes ints, so both counts are
                    // narrowed; with a total of 0, setProgress(0, 0, false) shows no bar.
                    long progress = intent.getLongExtra("com.milevia.songs.amardig.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.milevia.songs.amardig.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.milevia.songs.amardig.extra.TO_PATH");
                    // The text is the last path segment: "/data/x/song.mp3" gives "song.mp3",
                    // "C:\a\b.ogg" gives "b.ogg" once no '/' is found, and "song" is used whole.
                    String displayName = "";
                    if (toPath != null) {
                        int separator = toPath.lastIndexOf('/');
                        if (separator < 0) {
                            separator = toPath.lastIndexOf('\\');
                        }
                        if (separator < 0) {
                            displayName = toPath;
                        } else {
                            displayName = toPath.substring(separator + 1);
                        }
                    }
                    // The shared builder is changed in place, so later notifications keep this
                    // text until it is set again. Using the foreground notification's id replaces
                    // that notification instead of adding one.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(displayName).setProgress((int) total, (int) progress, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.milevia.songs.amardig.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cancelledFile = intent.getStringExtra("com.milevia.songs.amardig.extra.FROM_URI");
                if (cancelledFile != null && cancelledFile.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasItem(cancelledFile))) {
                    // A cancelled download is only marked CANCELLED on its item; no AudioCache
                    // broadcast is sent for it.
                    AudioCacheService.this.cache.setStatus(cancelledFile, CacheItem.CacheState.CANCELLED);
                    // Worked out before the removal, as in the DOWNLOADED branch.
                    wasPending = isCurrent || AudioCacheService.this.isPendingDownload(cancelledFile);
                    if (wasPending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(cancelledFile);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.milevia.songs.amardig.FileDownloader.broadcast.ERROR".equals(action)) {
                String errorUri = intent.getStringExtra("com.milevia.songs.amardig.extra.FROM_URI");
                if (errorUri != null && errorUri.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasItem(errorUri))) {
                    AudioCacheService.this.cache.setStatus(errorUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.milevia.songs.amardig.extra.ERROR_MESSAGE");
                    // An empty or missing message falls back to the generic error; otherwise the
                    // downloader's text is passed on in the FILE extra.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(errorMessage);
                    }
                    wasPending = isCurrent || AudioCacheService.this.isPendingDownload(errorUri);
                    if (wasPending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(errorUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount = AudioCacheService.this.foregroundCount - 1;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for an empty name or before any map has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name in the private
     * "AudioCacheService" preferences. An empty name gives false, and filename must not be null
     * because its length is read directly.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_".concat(String.valueOf(filename)), false);
            }
        }
        return notFound;
    }

    // Records in the preferences that the given cache file is gone
    private static void markNotFound(Context context, String filename) {
        // Uses the same key layout as isNotFound. apply writes to memory at once and to disk in
        // the background.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every call adds one unit to the counter. Reusing the same notification id makes concurrent
     * downloads share a single foreground notification.
     */
    private void startForeground(Notification notification) {
        this.foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveIfChanged() {
        // Saves the current map under the current name; saveCache does nothing for an empty name
        // or when that name is already being saved.
        if (hasUnsavedChanges()) {
            saveCache(this.currentFilename, this.cache);
        }
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater: equal timestamps count as saved, and with both at 0 at start nothing
        // is unsaved. Example: a change at 1500 with the last save at 1200 gives true.
        return this.lastChangeTime > this.lastSaveTime;
    }

    final boolean isPendingDownload(String from) {
        // Safe to call with a null key or before any download has been added.
        return this.pendingDownloads != null && from != null && this.pendingDownloads.contains(from);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Built once and reused for every download notification on the "audio_cache" channel
            // that onCreate creates. setOnlyAlertOnce keeps progress updates from alerting again,
            // and setOngoing keeps the notification from being swiped away.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    final void saveCache(String filename) {
        // Saves the current map under any given name; the private overload registers it under that
        // name first.
        saveCache(filename, cache);
    }

    public final void setItemSize(String _uri, int size) {
        // Like the accessors below, this delegates to the current map and does nothing once
        // onDestroy has cleared it.
        if (cache != null) {
            cache.setItemSize(_uri, size);
        }
    }

    public final CacheItem getItemCacheItem(String _uri) {
        if (cache != null) {
            return cache.getItem(_uri);
        }
        // With no current map an empty item is returned instead of null.
        return CacheItem.empty();
    }

    public final void setItemPinned(String _uri, boolean cached) {
        if (cache != null) {
            // The pinned flag is stored as the map's cached flag.
            cache.setCached(_uri, cached);
        }
    }

    public final void setItemProgress(String _uri, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setItemProgress(_uri, progress, state);
        }
    }

    public final void setItemStatus(String _uri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(_uri, state);
        }
    }

    public static void putCache(String filename, AudioCacheMap map) {
        // A null map removes the entry, and an empty name does nothing. The registry is created on
        // first use.
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    public final boolean itemContainsKey(String _uri) {
        if (cache != null) {
            return cache.hasItem(_uri);
        }
        return false;
    }

    public final boolean isInCache(String _uri) {
        if (cache != null) {
            return cache.isCached(_uri);
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final String getFilenameForKey(String _uri) {
        if (cache != null) {
            return cache.getPath(_uri);
        }
        return "";
    }

    public final String getExtension(String _uri) {
        if (cache != null) {
            return cache.getExtension(_uri);
        }
        return "";
    }

    private void addPendingDownload(String fromUri) {
        // Created lazily, and set back to null by the receivers whenever it empties.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    private void saveCache(String filename, AudioCacheMap cacheMap) {
        // Starts at most one save per name. A save for a different name while one is in flight
        // replaces savingFilename, so only the newer save's result is matched.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, and the intent carries
            // only the name, not the map.
            putCache(filename, cacheMap);
            intent.putExtra("com.milevia.songs.amardig.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void loadFile(String filename) {
        // Repeating a request for the name already loading does nothing; loadingFilename holds
        // only the most recent name requested.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.milevia.songs.amardig.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            // A queued load of this same name is now under way, so the queue is cleared.
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    final void loadCache(final String filename, boolean merge) {
        // Example: with nothing registered under "a", a fresh map is registered under "a" and its
        // load starts. When LOADED for "a" comes back, this runs again with merge set and adopts
        // whatever map is then registered under "a".
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            this.cache = new AudioCacheMap(1024, this.deleteCallback);
            this.cache.statusListener = this.statusListener;
            putCache(filename, this.cache);
            loadFile(filename);
        } else {
            cacheMap.deleteListener = this.deleteCallback;
            cacheMap.statusListener = this.statusListener;
            // The old map is folded into the adopted one only when merge is requested, an old map
            // exists, and the two are different objects.
            if (!(!merge || this.cache == null || cacheMap == this.cache)) {
                cacheMap.merge(this.cache);
            }
            this.cache = cacheMap;
        }
        // Set after the load has been started; the LOADED result arrives later through the
        // receiver and is matched against this name.
        this.currentFilename = filename;
    }

    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // A download already pending counts as success and starts nothing, even when overwrite is
        // set.
        if (isPendingDownload(uri)) {
            return true;
        }
        if (!(this.cache == null || uri == null || uri.length() <= 0)) {
            // overwrite only decides whether this check is skipped. A cached item whose file has
            // vanished falls through and is downloaded again.
            if (!overwrite && this.cache.isCached(uri)) {
                String path = this.cache.getPath(uri);
                if (new File(path).exists()) {
                    this.cache.setStatus(uri, CacheItem.CacheState.READY);
                    // Found in cache: no foreground unit is taken and ALREADY_IN_CACHE is
                    // broadcast instead of DOWNLOADED.
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (StorageCheck.isAvailable()) {
                // Only a download that starts takes a foreground unit; its terminal broadcast
                // releases it.
                startForeground(getNotificationBuilder().setContentText("").build());
                this.cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                // The directory must exist before the downloader writes to it; mkdirs returning
                // false because it already exists is ignored.
                new File(this.cache.getDirectory()).mkdirs();
                // The generated name is stored on the item first, so getPath below returns the
                // target file.
                String generatedFilename = this.cache.generateFilename(uri);
                this.cache.setFilename(uri, generatedFilename);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.milevia.songs.amardig.extra.FROM_URI", uri);
                downloaderIntent.putExtra("com.milevia.songs.amardig.extra.TO_PATH", this.cache.getPath(uri));
                downloaderIntent.putExtra("com.milevia.songs.amardig.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.milevia.songs.amardig.extra.AUTOPLAY", autoplay);
                // Records which cache file this download belongs to, so its results can still be
                // routed after another file has been loaded.
                downloaderIntent.putExtra("com.milevia.songs.amardig.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                downloaderIntent.putExtra("com.milevia.songs.amardig.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    downloaderIntent.putExtra("com.milevia.songs.amardig.extra.AUTOPLAY_INTENT", intent);
                }
                downloaderIntent.putExtra("com.milevia.songs.amardig.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.milevia.songs.amardig.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloaderIntent);
                // Added after the service is started. The DOWNLOADING event adds the same key
                // again without effect.
                addPendingDownload(uri);
                return true;
            }
        }
        // False when there is no map, the uri is empty, or storage is unavailable; in the last
        // case no foreground unit was taken.
        return false;
    }

    public final boolean deleteCached(final String _uri) {
        // True means the request was accepted: the item is cached and storage is available. The
        // actual delete result arrives later through DELETED or ERROR.
        if (this.cache != null && _uri != null && _uri.length() > 0 && StorageCheck.isAvailable() && this.cache.isCached(_uri)) {
            final String filePath = this.cache.getPath(_uri);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    // The flags are cleared only after the file is really gone. A failed delete
                    // leaves the item marked cached and broadcasts ERROR with the path.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.cache.setCached(_uri, false);
                                AudioCacheService.this.cache.setStatus(_uri, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(_uri, filePath);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(_uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);
                } else {
                    // A cached item whose file has already vanished is reset at once, without a
                    // DELETED broadcast.
                    this.cache.setCached(_uri, false);
                    this.cache.setStatus(_uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    static int defaultCacheSize() {
        // Matches the 1024 passed to each AudioCacheMap constructor in this class.
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; below that the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map, so later calls always have a map of
        // their own to change.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(1024, this.deleteCallback);
        }
        this.cache.statusListener = this.statusListener;
        IntentFilter filter;
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.milevia.songs.amardig.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.milevia.songs.amardig.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.milevia.songs.amardig.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.milevia.songs.amardig.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.milevia.songs.amardig.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if all its categories are in it; adding
            // CATEGORY_DEFAULT here lets broadcasts that carry it be received.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.milevia.songs.amardig.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.milevia.songs.amardig.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.milevia.songs.amardig.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Resetting the in-flight names on registration keeps the equals checks from
                // comparing against null.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.milevia.songs.amardig.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.milevia.songs.amardig.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.milevia.songs.amardig.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.milevia.songs.amardig.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.milevia.songs.amardig.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.milevia.songs.amardig.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.milevia.songs.amardig.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename;
        // START only creates or keeps the service running; onCreate has already done the setup.
        if (action.equals("com.milevia.songs.amardig.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.milevia.songs.amardig.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.milevia.songs.amardig.extra.FILENAME");
            // An empty or missing name falls back to the current file; if that is empty too,
            // saveCache ignores the request.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges reports changes.
            if (!intent.getBooleanExtra("com.milevia.songs.amardig.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.milevia.songs.amardig.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.milevia.songs.amardig.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            loadFile(filename);
        } else if (!action.equals("com.milevia.songs.amardig.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.milevia.songs.amardig.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.milevia.songs.amardig.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.milevia.songs.amardig.extra.OVERWRITE", false);
                boolean autoPlay = intent.getBooleanExtra("com.milevia.songs.amardig.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.milevia.songs.amardig.extra.AUTOPLAY_INTENT");
                download(fromUri, overwrite, autoPlay, autoplayIntent);
            } else if (action.equals("com.milevia.songs.amardig.AudioCache.action.DELETE")) {
                deleteCached(intent.getStringExtra("com.milevia.songs.amardig.extra.FROM_URI"));
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so results for it or for other work in
        // flight no longer reach this instance.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Saves through saveIfChanged while the current map is still in place.
        saveIfChanged();
        // Detaching the listeners stops a map kept in the static registry from calling back into
        // this destroyed instance; afterwards the accessors return their empty defaults.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    final void broadcastDownloaded(String _uri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.milevia.songs.amardig.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.milevia.songs.amardig.extra.FROM_URI", _uri);
        intent.putExtra("com.milevia.songs.amardig.extra.TO_PATH", toFile);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String _uri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.milevia.songs.amardig.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.milevia.songs.amardig.extra.FROM_URI", _uri);
        intent.putExtra("com.milevia.songs.amardig.extra.TO_PATH", toFile);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String _uri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.milevia.songs.amardig.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.milevia.songs.amardig.extra.FROM_URI", _uri);
        intent.putExtra("com.milevia.songs.amardig.extra.TO_PATH", toFile);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String _filename) {
        Intent intent = new Intent();
        intent.setAction("com.milevia.songs.amardig.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.milevia.songs.amardig.extra.FILENAME", _filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.milevia.songs.amardig.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.milevia.songs.amardig.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.milevia.songs.amardig.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.milevia.songs.amardig.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChanged(String filename, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.milevia.songs.amardig.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent by its enum name, so receivers can rebuild it with CacheState.valueOf.
        intent.putExtra("com.milevia.songs.amardig.extra.STATUS", state.name());
        intent.putExtra("com.milevia.songs.amardig.extra.FILE", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Sends an ERROR broadcast whose FILE extra is an empty string.
        broadcastErrorMessage("");
    }

    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.milevia.songs.amardig.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This overload puts the message in the FILE extra. The two-argument overload below puts
        // the uri there and the message in ERROR_MESSAGE, so receivers have to handle both
        // layouts.
        intent.putExtra("com.milevia.songs.amardig.extra.FILE", message);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.milevia.songs.amardig.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.milevia.songs.amardig.extra.FROM_URI", uri);
        intent.putExtra("com.milevia.songs.amardig.extra.TO_PATH", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.milevia.songs.amardig.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.milevia.songs.amardig.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.milevia.songs.amardig.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(intent);
    }
}
