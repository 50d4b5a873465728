package com.milevia.songs.amardig;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of that type. The result goes out as a local RINGTONE_SET or
 * ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    // intent extras
    static final String EXTRA_AUDIO_ITEM = "com.milevia.songs.amardig.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.milevia.songs.amardig.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.milevia.songs.amardig.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_PATH = "com.milevia.songs.amardig.SetRingtoneService.PATH";
    static final String EXTRA_MESSAGE = "com.milevia.songs.amardig.SetRingtoneService.MESSAGE";

    // broadcast actions
    static final String BROADCAST_RINGTONE_SET_ACTION = "com.milevia.songs.amardig.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR_ACTION = "com.milevia.songs.amardig.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name is used for the IntentService worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            InputStream in = openSource(item, folder);
            String name = getFileName(item);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(item.uri).toLowerCase());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri soundUri;
            String path;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore names the file in the public folder and the track is
                // written through the new entry. A failed copy removes the entry again.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type));
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri == null) {
                    in.close();
                    broadcastError("MediaStore did not accept " + name);
                    return;
                }
                try {
                    copy(in, getContentResolver().openOutputStream(soundUri));
                } catch (IOException e) {
                    getContentResolver().delete(soundUri, null, null);
                    throw e;
                }
                path = getDataPath(soundUri);
            } else {
                // The file is written to the public folder first, then registered by its path. A
                // failed copy leaves no file; an existing file of that name is overwritten.
                File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
                directory.mkdirs();
                File file = new File(directory, name);
                try {
                    copy(in, new FileOutputStream(file));
                } catch (IOException e) {
                    file.delete();
                    throw e;
                }
                path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri == null) {
                    broadcastError("MediaStore did not accept " + path);
                    return;
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            Intent result = new Intent(BROADCAST_RINGTONE_SET_ACTION);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_PATH, path);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } catch (Exception e) {
            broadcastError(e.toString());
        }
    }

    private void broadcastError(String message) {
        Intent result = new Intent(BROADCAST_ERROR_ACTION);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Opens the track in the assets (folder + '/' + uri, or the uri alone without a folder) or,
     * for a web address, downloads it over HTTP.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + '/' + item.uri);
        } else if (item.hasWebUri()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            return connection.getInputStream();
        }
        throw new IOException("Unsupported address " + item.uri);
    }

    /**
     * Copies and closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * The file path MediaStore chose for an entry, for the RINGTONE_SET broadcast.
     */
    private String getDataPath(Uri soundUri) {
        Cursor cursor = getContentResolver().query(soundUri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : soundUri.toString();
        } finally {
            cursor.close();
        }
    }

    /**
     * The public folder for a RingtoneManager type; anything other than notification or alarm
     * goes to Ringtones.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The title with characters that are not allowed in file names replaced by '_', or the uri's
     * last segment when the title is empty, followed by the uri's extension. For example
     * "Bell: Ding" with "sounds/ding.mp3" gives "Bell_ Ding.mp3".
     */
    static String getFileName(AudioItem item) {
        String extension = getExtension(item.uri);
        String name = item.title != null ? item.title.trim() : "";
        if (name.length() == 0) {
            String path = stripQuery(item.uri);
            name = path.substring(path.lastIndexOf('/') + 1);
            if (extension.length() > 0) {
                name = name.substring(0, name.length() - extension.length() - 1);
            }
        }
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        return extension.length() > 0 ? name + '.' + extension : name;
    }

    /**
     * The text after the last '.' of the uri's last path segment, ignoring a query or fragment;
     * empty when there is none.
     */
    static String getExtension(String uri) {
        String path = stripQuery(uri);
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        return dot >= 0 ? segment.substring(dot + 1) : "";
    }

    private static String stripQuery(String uri) {
        String path = uri;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        return path;
    }
}
