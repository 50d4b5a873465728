/*
 * Plays a playlist's tracks in a service driven by intent actions through onStartCommand. A PLAY
 * naming a playlist the service does not hold waits: the static playlists map and waitingService
 * let the playlist manager's addPlaylist hand the list over and post the start to the main thread.
 * prepare builds a fresh MediaPlayer for each track, takes an asset, a cached file or the network
 * address as the source, and prepares it asynchronously. preparedListener, onCompletion and
 * onError then move the state through setPlaybackState, which broadcasts each change. Automatic
 * advances skip tracks that fail, while a track the user chose stops with an error.
 */
package com.milevia.songs.amardig;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.milevia.songs.amardig.Playlist.AdvanceReason;
import com.milevia.songs.amardig.Playlist.RepeatMode;
import com.milevia.songs.amardig.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of a playlist with a MediaPlayer: an asset from the playlist's folder, a file
 * the audio cache holds, or the address itself as a stream. Commands arrive as intent actions;
 * state changes go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Broadcast by name in EXTRA_STATE, so renaming a constant changes what receivers get.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Ducked: another app plays over this one, which goes on at a lower volume.
     */
    public enum FocusState {
        NoFocus, Focused, Ducked
    }

    /**
     * Matched through the overridable getters below. SKIP and NEXT both run skip.
     */
    public static final String ACTION_PLAY = "com.milevia.songs.amardig.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.milevia.songs.amardig.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.milevia.songs.amardig.audio.action.STOP";
    public static final String ACTION_SKIP = "com.milevia.songs.amardig.audio.action.SKIP";
    public static final String ACTION_REWIND = "com.milevia.songs.amardig.audio.action.REWIND";
    public static final String ACTION_PREV = "com.milevia.songs.amardig.audio.action.PREV";
    public static final String ACTION_NEXT = "com.milevia.songs.amardig.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.milevia.songs.amardig.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.milevia.songs.amardig.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.milevia.songs.amardig.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.milevia.songs.amardig.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_URL = "com.milevia.songs.amardig.extra.URL";
    public static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = "com.milevia.songs.amardig.extra.IGNORE_PAUSE_IF_STOPPED";
    public static final String EXTRA_STATE = "com.milevia.songs.amardig.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.milevia.songs.amardig.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.milevia.songs.amardig.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.milevia.songs.amardig.extra.ERROR_MESSAGE";

    /**
     * Sent through send, which adds CATEGORY_DEFAULT before the local broadcast.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.milevia.songs.amardig.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.milevia.songs.amardig.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.milevia.songs.amardig.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.milevia.songs.amardig.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.milevia.songs.amardig.broadcast.ERROR";

    private static final String CHANNEL_ID = "com.milevia.songs.amardig.audio.PLAYBACK";
    private static final int NOTIFICATION_ID = 1;
    /**
     * The cache file whose map prepare checks for a downloaded copy before streaming.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Volume of both channels while ducked: a fifth of full.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * The playlists the playlist manager handed over, by id. It adds them from its worker thread.
     */
    private static final Map<String, Playlist> playlists = new HashMap<>();
    /**
     * The service whose PLAY waits for its playlist to be loaded.
     */
    private static volatile WeakReference<AudioService> waitingService;

    /**
     * Tracks skipped in a row because they failed to play; reset once a track starts.
     */
    public int pendingAdvance;
    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected FocusState focusState = FocusState.NoFocus;
    protected AudioFocusHelper focusListener;
    /**
     * Recreated with each player. Its prepared flag is what isPrepared, resume and seekTo rely on.
     */
    protected PlayerControls controls;
    /**
     * Built once and reused, because abandoning focus on Android 8+ takes the same request object
     * that gained it.
     */
    private AudioFocusRequest gainRequest;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set only by prepare's streaming branch and cleared by releasePlayer.
     */
    private boolean streaming;
    /**
     * True when the current track was reached by the end of the one before, so a track that
     * fails is skipped; a track the user chose stops with an error instead.
     */
    private boolean autoAdvance;
    /**
     * Read by preparedListener: when true, the prepared player is left unstarted and Paused is
     * reported.
     */
    private boolean pauseWhenPrepared;
    /**
     * True only after a transient focus loss interrupted active sound; a later gain resumes
     * playback only then.
     */
    private boolean pausedForFocus;
    /**
     * Whether the playback notification is shown, so setNotificationText refreshes it only then.
     */
    private boolean foreground;
    private String notificationText = "";
    /**
     * The PLAY held back until its playlist arrives. A null id means nothing is waiting; a new
     * PLAY, stop or onDestroy clears it.
     */
    private String waitingPlaylistId;
    private int waitingIndex;
    private String waitingTitle;
    private LocalBroadcastManager broadcastManager;
    /**
     * Main-looper handler that addPlaylist posts through, so onPlaylistAdded does not run on the
     * manager's worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Starts the prepared track unless a pause came while it was preparing, then lets onPrepared
     * report it.
     */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            controls.prepared = true;
            // A track that reached prepared counts as a success, so the run of failed skips starts
            // over.
            pendingAdvance = 0;
            if (pauseWhenPrepared) {
                // The track is prepared but held. resume can start it at once, since
                // controls.prepared is now true.
                setPlaybackState(PlaybackState.Paused);
            } else {
                mp.start();
                // Called by hand because this listener, not the service, is the one registered on
                // the player.
                AudioService.this.onPrepared(mp);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusListener = new AudioFocusHelper((AudioManager) getSystemService(AUDIO_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later need the channel before the foreground notification can be
            // shown. Low importance keeps it silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the wait keeps a playlist delivered later from starting playback in a destroyed
        // service.
        waitingPlaylistId = null;
        releasePlayer();
        releaseAudioFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Actions are compared through the getters so a subclass can rename them. An unknown
            // action does nothing.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action) || getNextAction().equals(action)) {
                skip();
            } else if (getPrevAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // Not sticky: a killed service is not restarted just to receive a null intent.
        return Service.START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Holds a loaded playlist for a later PLAY naming its id, and plays it at once when a PLAY is
     * waiting for it. Called from the playlist manager's worker thread.
     */
    public static void addPlaylist(final Playlist playlist) {
        // Locked because the manager's worker thread writes here while the main thread reads in
        // play.
        synchronized (playlists) {
            playlists.put(playlist.id, playlist);
        }
        // Read once into a local, because another PLAY may replace the volatile reference
        // meanwhile.
        WeakReference<AudioService> ref = waitingService;
        final AudioService service = ref != null ? ref.get() : null;
        if (service != null) {
            // The playlist is already stored, so the posted call finds the held list even if the
            // service is no longer waiting for it.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistAdded(playlist);
                }
            });
        }
    }

    /**
     * Replaces a held playlist of the same id, as after the manager expanded it.
     */
    public static void updatePlaylist(Playlist playlist) {
        synchronized (playlists) {
            // Only an id already held is replaced; an unknown id is not added.
            if (playlists.containsKey(playlist.id)) {
                playlists.put(playlist.id, playlist);
            }
        }
    }

    private void onPlaylistAdded(Playlist added) {
        // Only the playlist this service's pending PLAY named starts playback. The id is cleared
        // first, so a second delivery of the same list plays nothing.
        if (added.id != null && added.id.equals(waitingPlaylistId)) {
            waitingPlaylistId = null;
            playlist = added;
            playTrack(waitingIndex, waitingTitle);
        }
    }

    /**
     * PLAY: plays TRACK_INDEX (else the current track) of the held playlist, or of the one
     * PLAYLIST_ID names. A playlist the service does not hold is asked for by sending
     * PLAYLIST_LOAD_INTENT, and the track plays once addPlaylist delivers it.
     */
    void play(Intent intent) {
        // A new PLAY cancels any earlier one still waiting.
        waitingPlaylistId = null;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // With no id, or with the id of the playlist already in use, the track is played from the
        // current list directly.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist held;
            synchronized (playlists) {
                held = playlists.get(id);
            }
            if (held == null) {
                waitingPlaylistId = id;
                waitingIndex = index;
                waitingTitle = title;
                // Registered so addPlaylist can reach this instance. The weak reference does not
                // keep a destroyed service alive.
                waitingService = new WeakReference<>(this);
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        // The load request goes out, and this PLAY finishes later in
                        // onPlaylistAdded.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled request will never deliver, so the wait is dropped.
                        waitingPlaylistId = null;
                    }
                }
                return;
            }
            playlist = held;
        }
        playTrack(index, title);
    }

    /**
     * The track already playing goes on and a paused one resumes; any other track is started.
     * A title given with the index wins when the list has changed since the request was made.
     */
    private void playTrack(int index, String title) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An index of -1 or out of range falls back to the current track, then to the first. For
        // example, index 7 in a 5-track list whose current index is 2 plays track 2.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // When the title at the index differs, the first track with that title is used; if no
        // track has it, the index stands.
        if (title != null && !title.equals(playlist.getItem(index).title)) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Compared by normalised address, so the same track is treated as already playing and is
        // not restarted.
        if (playbackState != PlaybackState.Stopped && AudioItem.same(item, currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        // A track the user asks for is not auto-skipped when it fails.
        autoAdvance = false;
        pendingAdvance = 0;
        prepare(item, false);
    }

    private void resume() {
        pausedForFocus = false;
        requestAudioFocus();
        // A player still preparing cannot start. Clearing pauseWhenPrepared lets preparedListener
        // start it when it is ready.
        if (controls.prepared) {
            player.start();
            setPlaybackState(PlaybackState.Playing);
            startForegroundNotification();
        } else {
            pauseWhenPrepared = false;
            setPlaybackState(PlaybackState.Preparing);
        }
    }

    /**
     * Opens the item in a new player and prepares it; it starts when prepared unless paused.
     */
    private void prepare(AudioItem item, boolean paused) {
        currentItem = item;
        pauseWhenPrepared = paused;
        // The previous track's player is released before the new one is made, so the old track
        // stops.
        releasePlayer();
        player = new MediaPlayer();
        controls = new PlayerControls(player);
        // A partial wake lock keeps the CPU running for playback while the screen is off.
        player.setWakeMode(getApplicationContext(), getWakeMode());
        player.setAudioAttributes(getAudioAttributes());
        // The private listener handles prepared so it can honour pauseWhenPrepared before
        // onPrepared reports.
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            // Sources are tried in order: an asset in the playlist's folder, then a cached copy,
            // then the address itself as a stream.
            if (item.isAsset()) {
                String folder = playlist != null && playlist.folder != null ? playlist.folder : "";
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; with an empty
                // folder the uri is opened as it is.
                AssetFileDescriptor afd = getAssets().openFd(folder.length() > 0 ? folder + '/' + item.uri : item.uri);
                // The offset and length are needed because the asset's descriptor points into the
                // packaged file.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
                // Used only when the entry is pinned and its file still exists; a deleted file
                // falls back to streaming.
                player.setDataSource(cache.getPath(item.uri));
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
        } catch (IOException | IllegalArgumentException e) {
            // A bad source fails the track before focus is requested or any state is broadcast for
            // it.
            fail();
            return;
        }
        requestAudioFocus();
        // Receivers get the state, then the track change, then the new title, all before
        // preparation begins.
        setPlaybackState(paused ? PlaybackState.Paused : PlaybackState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(textIntent);
        // Asynchronous, so a network stream does not block the main thread; preparedListener or
        // onError follows.
        player.prepareAsync();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // controls goes with the player, so isPrepared reports false until the next player is
            // ready.
            controls = null;
        }
        streaming = false;
    }

    /**
     * A track that can't be played is skipped while advancing on its own, at most once per track
     * of the list; otherwise playback stops and the error is reported.
     */
    private void fail() {
        String message = "Unable to play " + getTrackTitle();
        // pendingAdvance counts failed skips in a row and stops the run at the list's size. In a
        // 3-track list the first two failures skip ahead and the third stops. next is called only
        // while the count allows it.
        if (autoAdvance && playlist != null && ++pendingAdvance < playlist.size()
                && playlist.next(AdvanceReason.COMPLETED)) {
            prepare(playlist.getCurrentItem(), false);
        } else {
            // stop runs first, so the error broadcast follows the Stopped state.
            stop();
            Intent intent = new Intent(BROADCAST_ERROR);
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
            send(intent);
        }
    }

    /**
     * Pauses playback, or a track still preparing. A stopped player cues the playlist's current
     * track, paused, unless ignoreIfStopped (a pause nobody asked for, like unplugged headphones)
     * says to leave it stopped.
     */
    void pause(boolean ignoreIfStopped) {
        switch (playbackState) {
            case Playing:
                player.pause();
                break;
            case Preparing:
                // A player still preparing cannot pause yet, so preparedListener is told to hold
                // it when it is ready.
                pauseWhenPrepared = true;
                break;
            case Stopped:
                AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
                if (ignoreIfStopped || item == null) {
                    return;
                }
                // Cues the track without starting it. prepare reports Paused itself, so the shared
                // tail below is skipped.
                prepare(item, true);
                onPaused();
                return;
            default:
                // Already paused: nothing changes.
                return;
        }
        setPlaybackState(PlaybackState.Paused);
        // Leaving the foreground removes the notification and lets the system stop a paused
        // service.
        stopForeground(true);
        foreground = false;
        onPaused();
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // Only a paused service takes this PLAY; playing and stopped ones ignore it.
            play(intent);
        }
    }

    void stop() {
        waitingPlaylistId = null;
        pausedForFocus = false;
        releasePlayer();
        releaseAudioFocus();
        stopForeground(true);
        foreground = false;
        setPlaybackState(PlaybackState.Stopped);
        onStopped();
        // The player and focus are already released, so the service can end once no client is
        // bound.
        stopSelf();
    }

    /**
     * Plays the next track of the list by its shuffle mode, wrapping at the end.
     */
    void skip() {
        // next returns false when there is no track to move to, and playback is then left as it
        // is.
        if (playlist != null && playlist.next(AdvanceReason.MANUAL)) {
            autoAdvance = false;
            pendingAdvance = 0;
            prepare(playlist.getCurrentItem(), false);
            onSkipped();
        }
    }

    void previous() {
        if (playlist != null && playlist.size() > 0) {
            // Moves the list's current index back, and the current item after that is prepared.
            playlist.previous();
            autoAdvance = false;
            pendingAdvance = 0;
            prepare(playlist.getCurrentItem(), false);
        }
    }

    void rewind() {
        // Preparing and Stopped are ignored, since there is no prepared position to move.
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused) {
            seekTo(0);
        }
    }

    /**
     * URL: plays the address in the URL extra, titled by TITLE, outside the playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        String title = intent.getStringExtra(EXTRA_TITLE);
        autoAdvance = false;
        pendingAdvance = 0;
        // The item stands outside the list, and the list's index is not moved. When it completes,
        // it no longer matches the list's current item, so onCompletion stops.
        prepare(new AudioItem(title != null ? title : url, "", url, AudioItem.Type.AUDIO), false);
    }

    /**
     * Reports the started track as playing, in the foreground.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // The text is set before the notification is shown, so the first notification already
        // names the track.
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startForegroundNotification();
    }

    /**
     * Goes on with the next track by the playlist's repeat and shuffle modes, or stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onCompleted();
        // Marks the next track as reached on its own, so fail may skip it if it cannot play.
        autoAdvance = true;
        // A track played outside the list, or a list whose current item has changed, stops instead
        // of advancing.
        if (playlist != null && AudioItem.same(currentItem, playlist.getCurrentItem())
                && playlist.next(AdvanceReason.COMPLETED)) {
            prepare(playlist.getCurrentItem(), false);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    public void seekTo(int millis) {
        // controls is null with no player, and the capability check guards a player that cannot
        // seek yet.
        if (controls != null && controls.hasCapability(PlayerControls.Capability.SEEK_TO)) {
            controls.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            send(intent);
            onPositionChanged(playbackState.name(), millis);
        }
    }

    protected void setPlaybackState(PlaybackState state) {
        // Every call broadcasts, even when the state is unchanged, then passes the name to the
        // onStatus hook.
        playbackState = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        send(intent);
        onStatus(state.name());
    }

    private void send(Intent intent) {
        // CATEGORY_DEFAULT is added so receivers whose filters list that category match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The text of the playback notification; a shown notification is updated.
     */
    protected void setNotificationText(String text) {
        notificationText = text;
        if (foreground) {
            startForegroundNotification();
        }
    }

    protected void startForegroundNotification() {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build();
        // Calling again with the same id replaces the shown notification, which is how
        // setNotificationText updates it.
        startForeground(NOTIFICATION_ID, notification);
        foreground = true;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    int getWakeMode() {
        return PowerManager.PARTIAL_WAKE_LOCK;
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    AudioFocusRequest getFocusRequest() {
        if (gainRequest == null) {
            gainRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return gainRequest;
    }

    void requestAudioFocus() {
        // Android 8 and later use the reusable request object; older versions request by stream
        // type with the helper as listener. A denied request leaves the focus state as it was, and
        // playback goes on anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.Focused && focusListener.requestFocus(getFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else if (focusState != FocusState.Focused && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.Focused;
        }
    }

    void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is abandoned only when held; NoFocus is recorded only if the system confirms.
            if (focusState == FocusState.Focused && focusListener.abandonFocus(getFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        } else if (focusState == FocusState.Focused && focusListener.abandonFocus()) {
            focusState = FocusState.NoFocus;
        }
    }

    protected void onStatus(String status) {
    }

    protected void onPositionChanged(String status, long position) {
    }

    protected void onPaused() {
    }

    protected void onStopped() {
    }

    protected void onSkipped() {
    }

    protected void onCompleted() {
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public RepeatMode getRepeatMode() {
        // With no playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    /**
     * The playing position in milliseconds, -1 while nothing is prepared.
     */
    public int getPosition() {
        // A player still preparing cannot report a position, hence the -1.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPrepared() {
        return controls != null && controls.prepared;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True when the current track plays from its web address rather than an asset or a cached file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return getTrackTitle();
    }

    String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * Wraps the AudioManager, and follows focus changes: a loss pauses (a transient one resumes on
     * regaining focus), a duck lowers the volume until focus comes back.
     */
    protected class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

        private final AudioManager audioManager;

        AudioFocusHelper(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int gain) {
            return audioManager.requestAudioFocus(this, getStreamType(), gain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Regaining focus restores full volume after a duck, and resumes a pause that
                    // a transient loss caused.
                    focusState = FocusState.Focused;
                    if (player != null) {
                        player.setVolume(1f, 1f);
                    }
                    if (pausedForFocus && playbackState == PlaybackState.Paused) {
                        resume();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    focusState = FocusState.Ducked;
                    if (player != null) {
                        player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    focusState = FocusState.NoFocus;
                    // Captured before pause changes the state, since pausedForFocus depends on
                    // whether sound was active.
                    boolean active = playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
                    // true keeps a stopped service from cueing a track just because focus was
                    // lost.
                    pause(true);
                    // Only a transient loss of active playback sets up the auto-resume; after a
                    // permanent loss playback waits for the user.
                    pausedForFocus = active && focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                    break;
                default:
                    break;
            }
        }
    }
}
