/*
 * Runs download requests one after another on the IntentService worker thread through
 * onHandleIntent, while CANCEL intents are recorded on the main thread in onStartCommand. The two
 * threads share only cancelTimes, a concurrent map that the worker reads before connecting and
 * again after every chunk it reads. A request is stopped by comparing its own TIMESTAMP with its
 * uri's latest cancel time, so a cancel reaches earlier requests but not later ones. Every
 * broadcast is built by result, which copies the request's identifying extras so receivers can
 * match it to their entry.
 */
package com.milevia.songs.amardig;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time on the worker thread, and
 * reports it as local broadcasts: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). Each broadcast carries FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT as the request had them.
 *
 * CANCEL (FROM_URI, TIMESTAMP) is taken in onStartCommand, on the main thread: it stops the running
 * download of that uri and skips the queued ones that were requested at or before TIMESTAMP. A
 * stopped download's partial file is deleted.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.milevia.songs.amardig.FileDownloader.action.CANCEL";
    static final String EXTRA_FROM_URI = "com.milevia.songs.amardig.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.milevia.songs.amardig.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.milevia.songs.amardig.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.milevia.songs.amardig.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_OVERWRITE = "com.milevia.songs.amardig.extra.OVERWRITE";
    static final String EXTRA_TIMESTAMP = "com.milevia.songs.amardig.extra.TIMESTAMP";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.milevia.songs.amardig.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_AUTOPLAY = "com.milevia.songs.amardig.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.milevia.songs.amardig.extra.AUTOPLAY_INTENT";
    static final String EXTRA_PROGRESS_BYTES = "com.milevia.songs.amardig.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.milevia.songs.amardig.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.milevia.songs.amardig.extra.ERROR_MESSAGE";
    private static final String BROADCAST_PREFIX = "com.milevia.songs.amardig.FileDownloader.broadcast.";
    // at most one PROGRESS broadcast in this many milliseconds
    private static final long PROGRESS_INTERVAL = 250;

    // uri -> the TIMESTAMP of its latest CANCEL
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is recorded here and not in onHandleIntent because the worker may be busy copying;
        // the map lets the running read loop see the cancel on its next chunk. A later CANCEL for
        // the same uri replaces the earlier time, and a missing TIMESTAMP falls back to the
        // current time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // CANCEL also goes through the queue, where onHandleIntent passes it by, so the service
        // stops once the queue is done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // A request without TIMESTAMP gets 0, so any cancel ever recorded for its uri stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        // This check comes before any network work, so a request cancelled while it was queued
        // opens no connection.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getContentType connects and reads the response headers, so the Accept header has to
            // be set before this call.
            String type = mediaType(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The refusal happens before the FileOutputStream is opened, so no file is created or
            // truncated for a refused type, and finally still disconnects.
            if (unacceptable != null) {
                for (String refused : unacceptable) {
                    if (refused.equals(type)) {
                        broadcastError(intent, "Not audio (" + type + "): " + fromUri);
                        return;
                    }
                }
            }
            // getContentLength returns -1 when the length is unknown, and the clamp turns that
            // into a TOTAL_BYTES of 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Because this starts at 0, the first chunk always sends PROGRESS. With chunks
                // arriving at 0, 100 and 260 ms, broadcasts go out at 0 and 260 ms.
                long lastProgress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs before each write, so a cancel stops the copy after at most
                    // one more read of up to 8192 bytes, and that chunk is not written.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // By this point try-with-resources has closed both streams, so the partial file is
            // deleted only after it is closed.
            if (cancelled) {
                file.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // No closing PROGRESS is sent, so the last PROGRESS can show fewer bytes than were
            // written; DOWNLOADED is the completion signal.
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // This also catches a MalformedURLException from new URL and a failure to open the
            // output file.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * True when a CANCEL for the uri came with a TIMESTAMP at or after the request's.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Entries are never removed. After a cancel at 1000, a request stamped 1000 is still
        // cancelled, while one stamped 1001 runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * "text/html" for "text/html; charset=UTF-8"; "" when there is no Content-Type.
     */
    private static String mediaType(String contentType) {
        if (contentType == null) {
            return "";
        }
        // For example, "Audio/MPEG ; x=1" is cut to "Audio/MPEG " and then trimmed and lowercased
        // to "audio/mpeg". Since the comparison uses equals, UNACCEPTABLE_MIME_TYPES entries must
        // be lowercase to match.
        int end = contentType.indexOf(';');
        return (end >= 0 ? contentType.substring(0, end) : contentType).trim().toLowerCase(Locale.US);
    }

    private Intent result(Intent request, String name) {
        // The action is the prefix plus the stage name, for example BROADCAST_PREFIX +
        // "DOWNLOADED".
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The autoplay intent is copied only when the request has one, so otherwise the extra is
        // absent from the broadcast.
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = result(request, "PROGRESS");
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
