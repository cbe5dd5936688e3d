/*
 * Stand-in for the podcast, file and stream servers the app's track lists name, which cannot be
 * reached here. A small HTTP server on this machine (localhost) that serves the files of one folder:
 *   GET /               an HTML index of the files
 *   GET /media/NAME     the file itself, with its audio content type
 *   GET /feed.rss       an RSS 2.0 podcast feed with one item (enclosure) per file
 *   GET /stream         a live stream: the first WAV file's samples over and over in real time
 *                       under one WAV header, for a minute
 *   GET /7.html         the stream's Shoutcast v1 status page: CURRENTLISTENERS (open /stream
 *                       connections),STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE in its <body>
 * Start it with `mvn -q test-compile exec:java@stub-server` (it serves stubs/media on port 8765).
 */
package com.pelvitix.monlaferte.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

    public static final int DEFAULT_PORT = 8765;
    private static final int STREAM_REPEATS = 120;
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final File mediaDir;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> listenerHosts = ConcurrentHashMap.newKeySet();

    public StubServer(int port, File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // A stream stays open while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = new File(args.length > 1 ? args[1] : "stubs/media");
        new StubServer(port, dir).start();
        System.out.println("Stand-in server on http://localhost:" + port + "/ serving " + dir);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            if (path.equals("/")) {
                StringBuilder html = new StringBuilder("<html><body><ul>");
                for (File f : mediaFiles()) {
                    html.append("<li><a href=\"/media/").append(f.getName()).append("\">")
                            .append(f.getName()).append("</a></li>");
                }
                send(exchange, 200, "text/html", html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/feed.rss")) {
                send(exchange, 200, "application/rss+xml", feed(base).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream") && streamFile() != null) {
                stream(exchange, Files.readAllBytes(streamFile().toPath()));
            } else if (path.equals("/7.html") && streamFile() != null) {
                byte[] wav = Files.readAllBytes(streamFile().toPath());
                // STATUS is always 1 here and MAX is the fixed 32, but /stream never turns a
                // connection away at that count, whereas a Shoutcast server refuses listeners
                // beyond its configured maximum.
                String status = listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                        + listenerHosts.size() + "," + wavHeader(wav).getInt(28) * 8 / 1000 + "," + title(streamFile());
                send(exchange, 200, "text/html", ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/") && !path.substring(7).contains("/")
                    && new File(mediaDir, path.substring(7)).isFile()) {
                File f = new File(mediaDir, path.substring(7));
                send(exchange, 200, contentType(f), Files.readAllBytes(f.toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private String feed(String base) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Stand-in podcast</title><link>" + base + "/</link><description>Episodes served on this machine</description>");
        for (File f : mediaFiles()) {
            String title = title(f);
            rss.append("<item><title>").append(title).append("</title><description>Episode ").append(title)
                    .append("</description><enclosure url=\"").append(base).append("/media/").append(f.getName())
                    .append("\" length=\"").append(f.length()).append("\" type=\"").append(contentType(f))
                    .append("\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    /** Sends the WAV's header, sized for the whole stream, then its samples STREAM_REPEATS times, each in its own time. */
    private void stream(HttpExchange exchange, byte[] wav) throws IOException {
        int start = new String(wav, StandardCharsets.ISO_8859_1).indexOf("data") + 8;
        int length = (wav.length - start) * STREAM_REPEATS;
        ByteBuffer header = wavHeader(Arrays.copyOf(wav, start));
        header.putInt(4, start - 8 + length).putInt(start - 4, length);
        long millis = (wav.length - start) * 1000L / header.getInt(28);
        // Hosts are only ever added, so UNIQUE counts every address that has connected since
        // start, while Shoutcast reports distinct addresses among the current listeners.
        listenerHosts.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Unlike a Shoutcast live stream, which gives no length, sends icy-* headers and runs
            // until its source stops, this response declares a Content-Length, carries no ICY
            // metadata and ends after STREAM_REPEATS passes.
            exchange.sendResponseHeaders(200, start + length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(header.array());
                for (int i = 0; i < STREAM_REPEATS; i++) {
                    out.write(wav, start, wav.length - start);
                    out.flush();
                    Thread.sleep(millis);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listeners.decrementAndGet();
        }
    }

    private File streamFile() {
        for (File f : mediaFiles()) {
            if (f.getName().endsWith(".wav")) {
                return f;
            }
        }
        return null;
    }

    private static ByteBuffer wavHeader(byte[] wav) {
        return ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String title(File f) {
        return f.getName().replaceFirst("\\.[^.]*$", "").replace('-', ' ');
    }

    private File[] mediaFiles() {
        File[] files = mediaDir.listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static String contentType(File f) {
        String name = f.getName();
        return name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
