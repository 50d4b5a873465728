/*
 * Soundboard playback service built on AudioService. onStartCommand maps action strings to the
 * base class's playback methods. A receiver registered in onCreate turns "audio becoming noisy"
 * broadcasts into a PAUSE command, and it is unregistered in onDestroy. Audio focus is requested
 * as transient with ducking allowed, through AudioFocusRequest on Android O and later and through
 * the older call below that. Pressing play while a sound is already playing restarts it from the
 * start, and the status callbacks are left empty.
 */
package com.milevia.songs.amardig;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class SoundboardService extends AudioService {

    /**
     * Built lazily by getFocusRequest and then reused, so releasing focus passes the same object
     * that was used to request it.
     */
    protected AudioFocusRequest focusRequest = null;
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            // This broadcast comes when output is about to switch away from headphones or a
            // similar device. The resulting PAUSE intent is handed straight to this instance's
            // onStartCommand rather than started as a new service command.
            if (receivedIntent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent intent = new Intent("com.milevia.songs.amardig.soundboard.action.PAUSE", null, context, AudioService.class);
                intent.putExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, true);
                SoundboardService.this.onStartCommand(intent, 0, 0);
            }
        }
    };

    /**
     * Each of these final callbacks is empty, so status, position, pause, stop, skip and
     * completion events cause no extra work here.
     */
    @Override
    protected final void onStatus(String status) {
    }

    @Override
    protected final void onPositionChanged(String status, long position) {
    }

    @Override
    protected final void onPaused() {
    }

    @Override
    protected final void onStopped() {
    }

    @Override
    protected final void onSkipped() {
    }

    @Override
    protected final void onCompleted() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context. Any exception is swallowed so that service
            // creation still completes.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Pairs with the registration in onCreate; an exception, such as the receiver never
            // having been registered, is ignored.
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // now that the song is prepared we can start playing
        setPlaybackState(PlaybackState.Playing);
        // The notification reads as the track title followed by the "playing" string in
        // parentheses, and then the service moves to the foreground.
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startForegroundNotification();
    }

    @Override
    final int getWakeMode() {
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        return PowerManager.PARTIAL_WAKE_LOCK;
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            // Because setWillPauseWhenDucked is true, the system does not lower the volume itself;
            // the focus listener is told of the change instead. setAcceptsDelayedFocusGain allows
            // focus to be granted later.
            focusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }

        return focusRequest;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action does nothing. START_NOT_STICKY means the system
        // does not recreate the service after killing it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.milevia.songs.amardig.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.milevia.songs.amardig.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.milevia.songs.amardig.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.milevia.songs.amardig.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.milevia.songs.amardig.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.milevia.songs.amardig.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.milevia.songs.amardig.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.milevia.songs.amardig.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    final void requestAudioFocus() {
        // Focus is requested only when not already held and a listener exists. focusState becomes
        // Focused only if the request succeeds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(getFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            focusState = FocusState.Focused;
        }
    }

    @Override
    final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Mirrors requestAudioFocus: focusState drops to NoFocus only when abandoning actually
            // succeeds.
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus(getFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        } else {
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus()) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    @Override
    final void play(Intent intent) {
        // Restart from the beginning when the sound is already playing
        if (playbackState == PlaybackState.Playing && controls != null && controls.hasCapability(PlayerControls.Capability.SEEK_TO)) {
            controls.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    public final String getPlayAction() {
        return "com.milevia.songs.amardig.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.milevia.songs.amardig.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.milevia.songs.amardig.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.milevia.songs.amardig.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.milevia.songs.amardig.soundboard.action.REWIND";
    }

    @Override
    final int getStreamType() {
        // Playback uses the music stream, which the stream-type volume controls adjust.
        return AudioManager.STREAM_MUSIC;
    }
}
