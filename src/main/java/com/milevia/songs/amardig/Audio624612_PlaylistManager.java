/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, while cancel requests are handled at once on the main thread in onStartCommand. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * query methods can report progress without a service instance. A successful load or expand stores
 * the playlist in a static field that later expand and save requests read, so a load must succeed
 * before those can do anything. Loaded playlists are handed to AudioService, and each outcome goes
 * out as a local broadcast with its own action, errors carrying the status name.
 */
package com.milevia.songs.amardig;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio624612_PlaylistManager extends IntentService {

    // actions handled by the service
    private static final String ACTION_LOAD = "com.milevia.songs.amardig.Audio624612.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.milevia.songs.amardig.Audio624612.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.milevia.songs.amardig.Audio624612.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.milevia.songs.amardig.Audio624612.PlaylistManager.action.CANCEL";

    // intent extras
    private static final String EXTRA_FILENAME = "com.milevia.songs.amardig.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.milevia.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.milevia.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.milevia.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.milevia.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.milevia.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When this extra is absent from a load intent the handler uses one day; createLoadIntent sets
     * 0, which turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.milevia.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS"; // maximum age of a loaded playlist before it is treated as out of date
    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts, so receivers can tell,
     * for example, NOT_FOUND from STALE.
     */
    protected static final String EXTRA_STATUS = "com.milevia.songs.amardig.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.milevia.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";

    // broadcast intent actions and categories
    static final String PACKAGE_KEY = "com.milevia.songs.amardig.Audio624612.PlaylistManager";
    static final String BROADCAST_ACTION_KEY_PREFIX = PACKAGE_KEY + ".broadcast.";
    /**
     * Added to every broadcast so that receivers whose intent filters list the default category
     * match it.
     */
    static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
    static final String BROADCAST_SAVED_ACTION = BROADCAST_ACTION_KEY_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_LOADED_ACTION = BROADCAST_ACTION_KEY_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED_ACTION = BROADCAST_ACTION_KEY_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_EXPANDED_ACTION = BROADCAST_ACTION_KEY_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR_ACTION = BROADCAST_ACTION_KEY_PREFIX + "ERROR";

    /**
     * Static so it outlives a single service instance: set after a successful load or expand, and
     * read by the expand and save actions and by getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Used for both loading and saving; volatile because onStartCommand and onDestroy change its
     * state on the main thread while the worker thread runs it.
     */
    private volatile Playlist.PlaylistLoader loadTask = null;

    /**
     * Builder for the latest expand; it stays assigned after that expand ends, and the load
     * action's cancel check also reads it.
     */
    private volatile Playlist.PlaylistBuilder expandTask = null;
    
    /**
     * Set only by a cancel request and never cleared, so every later request handled by the same
     * instance sees it.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
     * so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which the framework runs before any intent reaches onStartCommand or
     * onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio624612_PlaylistManager() {
        super("Audio624612_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, so loadPlaylist accepts the stored playlist
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio624612_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader ends uncancelled in a state other than FINISHED and
     * the playlist is young enough; otherwise it returns null, having set NOT_FOUND, STALE or
     * ERROR_LOADING, or leaving the status unchanged on cancel or FINISHED.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        try {
            this.loadTask = new Playlist.PlaylistLoader();
            if (this.loadTask != null) {
                // The time is taken before loading, so age is measured from the request start.
                // With the one-day default, a playlist last loaded 25 hours earlier has an age of
                // 90,000,000 ms, above 86,400,000, so it is marked STALE.
                long currentTime = System.currentTimeMillis();
                this.loadTask.load(this, filename);
                if (!this.loadTask.isCancelled()) {
                    if (this.loadTask.state == Playlist.PlaylistLoader.State.FINISHED) {
                        // the loader ended in the finished state, no playlist is created
                    } else {
                        long playlistAge = currentTime - this.loadTask.lastLoadedMillis;
                        // A non-positive limit skips the check entirely; a negative age, from a
                        // last-load time after currentTime, counts as stale whenever a limit is
                        // set.
                        if (maxAgeMillis <= 0 ||
                            (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                            // playlist being loaded is not too old
                            playlist = new Playlist(this.loadTask, this);
                            this.setStatus(PlaylistStatus.FRESH);
                            // hand the loaded playlist to the audio service
                            AudioService.addPlaylist(playlist);
                        } else {
                            this.setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            }
        } catch (FileNotFoundException fne) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be reported as NOT_FOUND rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status so any component with a context can query it; returns UNKNOWN
     * when nothing is stored, and the stored string must be a PlaylistStatus constant name because
     * valueOf throws for any other.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PACKAGE_KEY, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        return PACKAGE_KEY + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise wraps the playlist in a loader that writes it to the file, then records
     * SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            this.loadTask = new Playlist.PlaylistLoader(playlist);
            if (this.loadTask != null) {
                try {
                    this.loadTask.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the persisted copy in step, so in-process readers and getStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED_ACTION);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after setStatus sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PACKAGE_KEY, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status plus whichever of filename and playlist id is known; a null one is
     * left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running a save is left alone so the file write is not marked cancelled; a
        // loading loader in STARTING or RUNNING is marked CANCELLED, and a starting or running
        // expand is cancelled in either case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loadTask != null && 
                (this.loadTask.state == Playlist.PlaylistLoader.State.RUNNING ||
                 this.loadTask.state == Playlist.PlaylistLoader.State.STARTING)) {
                this.loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (this.expandTask != null && 
            (this.expandTask.state == Playlist.PlaylistBuilder.State.RUNNING ||
             this.expandTask.state == Playlist.PlaylistBuilder.State.STARTING)) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so load, expand and save never
        // overlap.
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked so isLoadingOrExpanding reports
                // the request at once.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancel signals overrides the result, even when a playlist
                    // was built.
                    if (cancelled || 
                        (this.loadTask != null && this.loadTask.isCancelled()) ||
                        (this.expandTask != null && this.expandTask.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED_ACTION);
                            broadcastIntent.addCategory(BROADCAST_CATEGORY);
                            // The static playlist is replaced before the broadcast so receivers
                            // calling getCurrentPlaylist get the new one.
                            Audio624612_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED_ACTION);
                            broadcastIntent.addCategory(BROADCAST_CATEGORY);
                            // The status here is NOT_FOUND, STALE or ERROR_LOADING from
                            // loadPlaylist, or still LOADING when the loader ended FINISHED.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Audio624612_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Resource ids default to 0, which getStringArray cannot resolve and throws
                    // on, so all four extras must be sent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this check, so a save can be requested without a
                    // file; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        // if playlist is cancelled then don't start expanding
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the current playlist's id and owner class name,
                            // copies its title, sort order, type and shuffle mode, then appends
                            // tracks from four string arrays read from resources.
                            this.expandTask = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.ownerClassName);
                            if (this.expandTask != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = this.expandTask;
                                builder.title = currentPlaylist.title;
                                builder.sortOrder = currentPlaylist.sortOrder;
                                builder.type = currentPlaylist.type;
                                builder.shuffleMode = currentPlaylist.shuffleMode;
                                playlist = builder
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }
                    // A cancelled builder wins over a built playlist. When only the cancelled flag
                    // was set, no playlist exists and the last branch is skipped, so the status
                    // stays CANCELLED_EXPANDING.
                    if (this.expandTask != null && this.expandTask.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // let the audio service know about the playlist that was expanded
                        AudioService.updatePlaylist(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(BROADCAST_CATEGORY);
                            Audio624612_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving moves the persisted status on to SAVING and then SAVED or
                        // ERROR_SAVING, so after a save getStatus no longer returns EXPANDED.
                        if (saveAfterExpanding) {
                            // save the expanded playlist in the specified file
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a playlist left by an earlier successful load or expand.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist, so a load or expand must have succeeded first, or
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(Audio624612_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
     * load or expand is still running on the worker thread. The cancel intent is still passed to
     * super and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loadTask != null) {
                    this.loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expandTask != null) {
                    this.expandTask.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any expand still starting
                // or running.
                stopSelf();
            }
        }
      
        return super.onStartCommand(intent, flags, startId);
    }

}
