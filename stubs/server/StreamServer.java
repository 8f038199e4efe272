// A small stand-in for the app's remote audio server, written for this project (not part of the app).
// Run: java stubs/server/StreamServer.java PORT DIR [STREAMFILE]
// Serves the files of DIR over HTTP, a live stream at /stream (DIR's first audio file, or STREAMFILE,
// looped endlessly as audio/ogg) and a Shoutcast-style status line at /7.html computed from its own
// open stream connections.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamServer {
    static final int MAX_LISTENERS = 100, BITRATE = 24;
    static final AtomicInteger current = new AtomicInteger(), peak = new AtomicInteger();
    static final Set<String> unique = new HashSet<>();

    public static void main(String[] args) throws IOException {
        File dir = new File(args[1]);
        File stream = args.length > 2 ? new File(args[2]) : Arrays.stream(dir.listFiles())
                .filter(f -> f.getName().endsWith(".ogg") || f.getName().endsWith(".mp3"))
                .sorted().findFirst().orElse(null);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> serveFile(ex, dir));
        server.createContext("/stream", ex -> serveStream(ex, stream));
        server.createContext("/7.html", ex -> {
            // Fields follow Shoutcast v1's 7.html order (current, status, peak, max, unique,
            // bitrate, title), but status is always 1, max and bitrate are constants and the title
            // is the file name.
            String status = current.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + uniqueCount() + ","
                    + BITRATE + "," + (stream == null ? "" : stream.getName());
            send(ex, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("StreamServer on port " + server.getAddress().getPort() + " serving " + dir);
    }

    static synchronized int uniqueCount() {
        return unique.size();
    }

    static void serveFile(HttpExchange ex, File dir) throws IOException {
        File file = new File(dir, ex.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, type(file.getName()), Files.readAllBytes(file.toPath()));
    }

    static void serveStream(HttpExchange ex, File file) throws IOException {
        if (file == null) {
            send(ex, 404, "text/plain", "no stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (StreamServer.class) {
            unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        byte[] data = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", "audio/ogg");
        try (OutputStream out = ex.getResponseBody()) {
            ex.sendResponseHeaders(200, 0);
            // Sends 750 bytes every 250 ms, which is 3000 bytes/s or 24 kbit/s whatever the file's
            // own bitrate, and restarts at the file's start after the last chunk.
            for (int pos = 0; ; pos = pos + 750 < data.length ? pos + 750 : 0) { // about BITRATE kbit/s, in real time
                out.write(data, pos, Math.min(750, data.length - pos));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException closed) {
            // the listener went away
        } finally {
            current.decrementAndGet();
            ex.close();
        }
    }

    static String type(String name) {
        return name.endsWith(".ogg") ? "audio/ogg" : name.endsWith(".mp3") ? "audio/mpeg" : "text/plain";
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
