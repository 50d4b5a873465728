package com.milevia.songs.amardig;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The host's part, not the app's: Robolectric's MediaPlayer plays only media it was told about.
 * This registers the track list's media (assets under "audio/", and the stand-in server's files
 * and stream) with their durations in milliseconds.
 */
public final class HostMedia {

    public static final String BASE = "http://localhost:" + Integer.getInteger("standin.port", 8765);

    private HostMedia() {
    }

    public static void registerMedia() throws IOException {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        asset(assets, "audio/beep.wav", 1000);
        asset(assets, "audio/chime.wav", 2000);
        url(BASE + "/media/tone.wav", 2000);
        url(BASE + "/media/tone2.wav", 3000);
        // A live stream has no duration (-1) and does not complete: its completion event is
        // replaced by one that does nothing, as late as an int allows.
        MediaInfo stream = new MediaInfo(-1, 0);
        stream.events.clear();
        stream.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "/stream"), stream);
        ShadowMediaPlayer.setMediaInfoProvider(HostMedia::downloaded);
    }

    /**
     * A wav file the app downloaded into its cache directory plays for as long as its header says
     * (data size / bytes per second); other sources are unknown to the device.
     */
    private static MediaInfo downloaded(DataSource source) {
        File[] files = new File(new AudioCacheMap(1, null).getDirectory()).listFiles();
        for (File file : files != null ? files : new File[0]) {
            if (DataSource.toDataSource(file.getPath()).equals(source)) {
                try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
                    wav.seek(28);
                    int byteRate = Integer.reverseBytes(wav.readInt());
                    wav.seek(40);
                    int dataSize = Integer.reverseBytes(wav.readInt());
                    return new MediaInfo((int) (dataSize * 1000L / byteRate), 0);
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static void asset(AssetManager assets, String path, int millis) throws IOException {
        // An asset is played through the package's descriptor at its offset, opened anew each
        // time: it is known by that offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = assets.openFd(path)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), new MediaInfo(millis, 0));
        }
    }

    private static void url(String url, int millis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(millis, 0));
    }
}
