/*
 * Robolectric tests of the commands SoundboardService accepts through onStartCommand. Each test
 * creates the service, gives it a fresh playlist from AudioServiceTest.playlist, and sends actions
 * made of the soundboard prefix plus a verb. It then checks play state, position, current index,
 * volume and audio focus. A ShadowMediaPlayer create listener keeps the shadow of the most
 * recently created MediaPlayer in player, so a test can tell whether a command reused the player
 * and can read its volume. AudioServiceTest.idle(n) lets n milliseconds of playback pass, as the
 * position of at least 700 after idle(700) shows.
 */
package com.milevia.songs.amardig;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private SoundboardService service;
    private Playlist list;
    /**
     * Replaced by the create listener each time a MediaPlayer is made; after setUp it is whichever
     * player was made last.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        HostMedia.registerMedia();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        service = Robolectric.buildService(SoundboardService.class).create().get();
        // nanoTime gives each test's playlist its own id.
        list = AudioServiceTest.playlist("board-" + System.nanoTime());
        service.setPlaylist(list);
    }

    private void command(String action, String extra, Object value) {
        Intent intent = new Intent("com.milevia.songs.amardig.soundboard.action." + action);
        // An Integer value is put as an int extra and any other non-null value as a String. A null
        // value sends the action with no extra.
        if (value instanceof Integer) {
            intent.putExtra(extra, (Integer) value);
        } else if (value != null) {
            intent.putExtra(extra, (String) value);
        }
        // Flags 0 and startId 1 are the same for every command; the service is called directly
        // rather than started.
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs the work the command queued without moving playback time forward.
        AudioServiceTest.idle(0);
    }

    @Test
    public void eachActionDrivesThePlayer() {
        command("PLAY", AudioService.EXTRA_TRACK_INDEX, 1);
        assertTrue(service.isPlaying());
        command("PAUSE", null, null);
        assertTrue(service.isPaused());
        command("PLAY_IF_PAUSED", null, null);
        assertTrue(service.isPlaying());
        command("PAUSE_IF_PLAYING", null, null);
        assertTrue(service.isPaused());
        // PLAY with no index resumes the current track. The 500 ms played afterwards makes the
        // REWIND back to 0 observable.
        command("PLAY", null, null);
        AudioServiceTest.idle(500);
        command("REWIND", null, null);
        assertEquals(0, service.getPosition());
        command("SKIP", null, null);
        // SKIP moves from index 1 to index 2 and keeps playing.
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        // A URL command streams the given file instead of a playlist track.
        command("URL", AudioService.EXTRA_URL, HostMedia.BASE + "/media/tone2.wav");
        assertTrue(service.isStreaming());
        // 3000 ms is the duration of tone2.wav as registered by HostMedia in setUp.
        assertEquals(3000, service.getDuration());
        command("STOP", null, null);
        assertTrue(service.isStopped());
    }

    @Test
    public void playWhilePlayingRestartsFromZero() {
        command("PLAY", AudioService.EXTRA_TRACK_INDEX, 1);
        // The shadow made by the first PLAY is kept, to show the second PLAY makes no new player.
        ShadowMediaPlayer first = player;
        AudioServiceTest.idle(700);
        assertTrue(service.getPosition() >= 700);
        command("PLAY", AudioService.EXTRA_TRACK_INDEX, 1);
        assertSame(first, player);
        // Playing the same index while it plays seeks the same player back to 0.
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
    }

    @Test
    public void noisyAudioPausesOnlyAPlayingService() {
        Context app = RuntimeEnvironment.getApplication();
        // A noisy broadcast while stopped leaves the service stopped; it does not start or pause
        // anything.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AudioServiceTest.idle(0);
        assertTrue(service.isStopped());
        command("PLAY", AudioService.EXTRA_TRACK_INDEX, 0);
        // The same broadcast while playing pauses the service.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AudioServiceTest.idle(0);
        assertTrue(service.isPaused());
    }

    @Test
    public void transientDuckingFocus() {
        ShadowAudioManager audio = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
        command("PLAY", AudioService.EXTRA_TRACK_INDEX, 0);
        // The shadow records the last focus request, so the gain and the attributes the service
        // asked with can be read.
        AudioFocusRequest request = audio.getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.getFocusGain());
        assertEquals(AudioAttributes.USAGE_MEDIA, request.getAudioAttributes().getUsage());
        assertEquals(AudioService.FocusState.Focused, service.focusState);

        // A duckable loss lowers the volume to 0.2 and keeps playing; a later gain restores the
        // volume to 1.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, player.getLeftVolume(), 0.001f);
        assertTrue(service.isPlaying());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getLeftVolume(), 0.001f);

        command("STOP", null, null);
        // STOP abandons the very request object it gained focus with, and the focus state goes
        // back to NoFocus.
        assertSame(request, audio.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
    }
}
