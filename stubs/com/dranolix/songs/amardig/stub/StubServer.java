package com.dranolix.songs.amardig.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside audio and stream servers the app talks to (JDK only), for runs and
 * tests. It binds 127.0.0.1 on a free port and serves:
 * - GET /NAME: the file NAME from the folder it was given (404 when there is none);
 * - GET /stream: a live stream, audio bytes until the client leaves (the folder's live.mp3 over
 *   and over, or zeros without one);
 * - GET /7.html: the stream's SHOUTcast-style status page, "current listeners,status,peak,max,
 *   unique,bitrate,song title", with the clients connected to /stream now, the most at once, and
 *   the distinct client addresses seen.
 */
public final class StubServer {

    public static final String STREAM_PATH = "/stream";
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> uniqueListeners = new HashSet<>();
    private volatile boolean running = true;
    private volatile String songTitle = "";
    private int currentListeners;
    private int peakListeners;

    public StubServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serveFile);
        server.createContext(STREAM_PATH, this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        // Each stream client holds a thread for as long as it listens.
        server.setExecutor(executor);
        server.start();
    }

    /** "http://127.0.0.1:PORT", with no slash at the end. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public synchronized int getCurrentListeners() {
        return currentListeners;
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            File source = new File(folder, "live.mp3");
            byte[] audio = source.isFile() ? Files.readAllBytes(source.toPath()) : new byte[4096];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // A length of 0 makes the JDK server send the stream with chunked transfer encoding,
            // whereas a SHOUTcast server writes raw audio after an "ICY 200 OK" status line.
            exchange.sendResponseHeaders(200, 0);
            // A client that has gone makes a write fail, which ends its turn.
            while (running) {
                out.write(audio);
                out.flush();
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // The client left or the server stops.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            // The status field is always 1 and the max is the fixed MAX_LISTENERS, whereas a
            // SHOUTcast server reports 0 while no source is connected and gives its own configured
            // listener limit.
            body = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE + "," + songTitle;
        }
        byte[] page = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }
}
