package com.milevia.songs.amardig.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A stand-in, not part of the app: on localhost it plays the remote media host and the live stream
 * server that the track list points at. Port: system property "standin.port" (default 8765).
 * It sends the files of stubs/server/media: /media/NAME and the stream's status page /7.html.
 */
public final class StandInServer {

    private static HttpServer server;
    private static volatile boolean statusPageUp = true;
    private static volatile boolean slowMedia;

    private StandInServer() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        int port = Integer.getInteger("standin.port", 8765);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/media/", ex -> sendFile(ex, ex.getRequestURI().getPath().substring(7)));
        server.createContext("/7.html", ex -> {
            if (statusPageUp) {
                sendFile(ex, "7.html");
            } else {
                send(ex, 500, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/stream", ex -> {
            // A live stream: no length, a few KB of bytes, then the connection closes.
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("icy-name", "Stand-in radio");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[4096]);
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** While true the media files come in 1 KB pieces, one every 50 ms, like a slow network. */
    public static void setSlowMedia(boolean slow) {
        slowMedia = slow;
    }

    /** Makes /7.html answer 500 while false. */
    public static void setStatusPageUp(boolean up) {
        statusPageUp = up;
    }

    private static void pause(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Sends a file of stubs/server/media (read from the project's root), typed by its ending; 404 if missing. */
    private static void sendFile(HttpExchange ex, String name) throws IOException {
        Path file = Paths.get("stubs", "server", "media", name);
        if (!Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String type = name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".m3u") ? "audio/x-mpegurl" : "text/html";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; !head && i < body.length; i += slowMedia ? 1024 : body.length) {
                out.write(body, i, Math.min(body.length - i, slowMedia ? 1024 : body.length));
                out.flush();
                pause(slowMedia ? 50 : 0);
            }
        }
    }
}
