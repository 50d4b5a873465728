package com.milevia.songs.amardig;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import com.milevia.songs.amardig.AudioService.PlaybackState;
import com.milevia.songs.amardig.Playlist.RepeatMode;
import com.milevia.songs.amardig.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private AudioService service;
    private Playlist list;
    private final List<String> states = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();

    /** A list of the two asset tracks (1 s, 2 s) and the server's tone (2 s). */
    static Playlist playlist(String id, String... files) {
        String[] names = files.length > 0 ? files
                : new String[]{"beep.wav", "chime.wav", HostMedia.BASE + "/media/tone.wav"};
        String[] titles = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            titles[i] = "T" + i;
            types[i] = "audio";
        }
        return new Playlist.PlaylistBuilder(id, "Audio624612").setTracks(names, titles, titles, types).build();
    }

    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Before
    public void setUp() throws Exception {
        HostMedia.registerMedia();
        service = Robolectric.buildService(AudioService.class).create().get();
        list = playlist("list-" + System.nanoTime());
        service.setPlaylist(list);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                }
            }
        }, filter);
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    @Test
    public void playPauseResumeSeekStop() {
        command(AudioService.ACTION_PLAY, 0);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("T0", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals("T0 (playing)", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentText().toString());

        idle(300);
        command(AudioService.ACTION_PAUSE, -1);
        int paused = service.getPosition();
        idle(300);
        assertEquals(paused, service.getPosition());
        command(AudioService.ACTION_PLAY, 0);
        assertTrue(service.isPlaying());

        service.seekTo(100);
        idle(0);
        Intent position = broadcasts.get(broadcasts.size() - 1);
        assertEquals(100, position.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));

        command(AudioService.ACTION_STOP, -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
    }

    @Test
    public void pauseWhileStoppedCuesTheTrackUnlessIgnored() {
        Intent noisy = new Intent(AudioService.ACTION_PAUSE).putExtra(AudioService.EXTRA_IGNORE_PAUSE_IF_STOPPED, true);
        service.onStartCommand(noisy, 0, 1);
        assertTrue(service.isStopped());
        command(AudioService.ACTION_PAUSE, -1);
        assertTrue(service.isPaused());
        assertTrue(service.isPrepared());
        command(AudioService.ACTION_PLAY, -1);
        assertTrue(service.isPlaying());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void nextPrevAndStreaming() {
        command(AudioService.ACTION_PLAY, 0);
        command(AudioService.ACTION_NEXT, -1);
        assertEquals(1, list.getCurrentIndex());
        command(AudioService.ACTION_NEXT, -1);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        command(AudioService.ACTION_NEXT, -1);
        assertEquals(0, list.getCurrentIndex());
        command(AudioService.ACTION_PREV, -1);
        assertEquals(2, list.getCurrentIndex());
        assertSame(list.getItem(2), service.getCurrentItem());
    }

    @Test
    public void completionFollowsRepeatAndShuffle() {
        // OFF: beep (1 s) ends, chime plays, and tone ends the list.
        command(AudioService.ACTION_PLAY, 0);
        idle(1100);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        idle(2100);
        assertEquals(2, list.getCurrentIndex());
        idle(2100);
        assertTrue(service.isStopped());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        command(AudioService.ACTION_PLAY, 0);
        idle(1100);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        command(AudioService.ACTION_PLAY, 2);
        idle(2100);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        command(AudioService.ACTION_STOP, -1);

        // Shuffled order 2, 0, 1 with repeat off: 0 is followed by 1, which ends the list.
        service.setRepeatMode(RepeatMode.OFF);
        list.shuffleMode = ShuffleMode.SHUFFLE;
        list.shuffleOrder = Arrays.asList(2, 0, 1);
        command(AudioService.ACTION_PLAY, 2);
        idle(2100);
        assertEquals(0, list.getCurrentIndex());
        idle(1100);
        assertEquals(1, list.getCurrentIndex());
        idle(2100);
        assertTrue(service.isStopped());
    }

    @Test
    public void cachedTrackPlaysFromItsFile() throws Exception {
        String uri = HostMedia.BASE + "/media/tone.wav";
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFilename(uri, "tone.wav");
        cache.setCached(uri, true);
        File file = new File(cache.getPath(uri));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            command(AudioService.ACTION_PLAY, 2);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
        } finally {
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    @Test
    public void failingTrackIsSkippedOnlyWhenAdvancing() {
        service.setPlaylist(list = playlist("bad-" + System.nanoTime(), "beep.wav",
                HostMedia.BASE + "/media/missing.wav", "chime.wav"));
        command(AudioService.ACTION_PLAY, 0);
        idle(1100);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        command(AudioService.ACTION_PLAY, 1);
        assertTrue(service.isStopped());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("Unable to play T1", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void playForUnknownPlaylistLoadsItThenPlays() {
        Context context = RuntimeEnvironment.getApplication();
        String id = "later-" + System.nanoTime();
        Intent load = new Intent("LOAD", null, context, Audio624612_PlaylistManager.class);
        Intent play = new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(context, 7, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals("LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist loaded = playlist(id);
        AudioService.addPlaylist(loaded);
        idle(0);
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Now held: a second PLAY for it loads nothing.
        service.setPlaylist(list);
        service.onStartCommand(play, 0, 2);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertSame(loaded, service.getPlaylist());
    }

    @Test
    public void focusLossPausesAndTransientGainResumes() {
        command(AudioService.ACTION_PLAY, 0);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }
}
