package com.milevia.songs.amardig;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page of a live stream's server: scheme://host:port/7.html of the stream uri,
 * in the SHOUTcast v1 form
 * {@code <body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body>}
 * (the song title may itself hold commas). MAXLISTENERS fills both maxCurrentListeners and
 * maxListeners; UNIQUELISTENERS is not shown. On the main thread the callback gets
 * onMetadata or onError(streamUri, code), then the listener gets onLoaded, with
 * TrackMetadata.empty() after a failure so the dialog still opens.
 */
final class StreamInfoTask extends TrackInfoLoader<String> {

    interface Callback {
        void onMetadata(TrackMetadata metadata);

        void onError(String streamUri, int code);
    }

    /** The status page could not be fetched (bad address, HTTP error, I/O failure). */
    static final int ERROR_FETCH = -1;
    /** The status page was fetched but is not in the 7.html form. */
    static final int ERROR_PARSE = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    private final Callback callback;
    private int errorCode;

    StreamInfoTask(TracksInfoLoadListener listener, Callback callback) {
        super(listener);
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        uri = params[0];
        String page;
        try {
            page = fetch(uri);
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_FETCH;
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = parse(page);
        if (metadata == null) {
            errorCode = ERROR_PARSE;
            return TrackMetadata.empty();
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (errorCode != 0) {
            callback.onError(uri, errorCode);
        } else {
            callback.onMetadata(metadata);
        }
        super.onPostExecute(metadata);
    }

    private static String fetch(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast v1 server answers 7.html with the stream itself unless the client
            // looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + statusPage);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @return the figures of a 7.html page, or null when the page is not in that form
     */
    static TrackMetadata parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata(Html.fromHtml(fields[6]).toString().trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.maxCurrentListeners = metadata.maxListeners;
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
