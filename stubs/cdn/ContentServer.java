/*
 * Stand-in for the game's content server (res-cdn.example), which can't be had. It serves the
 * folder tree stubs/content over HTTP on loopback: GET /res/preview4/x answers the file
 * stubs/content/res/preview4/x with its exact Content-Length, a "Range: bytes=a-b" request answers
 * 206 with that slice (the download engine resumes its ".dl" files so), and a missing file answers
 * 404. start() points the download engine at it through DownloadManager.CONTENT_SERVER. The sample
 * content is made by tools/make-content.py.
 */
package cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.download.DownloadManager;

public final class ContentServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private final ExecutorService workers;
    private final File root;

    private ContentServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        workers = Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "content-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(workers);
        server.createContext("/", this::serve);
    }

    /** Serves stubs/content (relative to the project folder, where Maven runs). */
    public static ContentServer start() throws IOException {
        return start(new File("stubs/content"));
    }

    /** Serves the given folder and points the download engine at it. */
    public static ContentServer start(File root) throws IOException {
        ContentServer contentServer = new ContentServer(root);
        contentServer.server.start();
        System.setProperty(DownloadManager.CONTENT_SERVER, contentServer.getAddress());
        return contentServer;
    }

    /** The base address, e.g. "http://127.0.0.1:41234". */
    public String getAddress() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    /** Stops serving. The engine keeps pointing here, so later downloads fail as with a server that is down. */
    public void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long total = file.length();
            long from = 0;
            long to = total - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher matcher = range == null ? null : RANGE.matcher(range);
            if (matcher != null && matcher.matches()) {
                from = Long.parseLong(matcher.group(1));
                // The engine asks for one byte past the end; the end is clamped to the last byte.
                if (!matcher.group(2).isEmpty()) {
                    to = Math.min(to, Long.parseLong(matcher.group(2)));
                }
                if (from > to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
                exchange.sendResponseHeaders(206, to - from + 1);
            } else {
                // A length of 0 would mean a chunked reply to the JDK server; -1 sends no body.
                exchange.sendResponseHeaders(200, total == 0 ? -1 : total);
            }
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(from);
                byte[] buffer = new byte[8192];
                long left = to - from + 1;
                while (left > 0) {
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (read < 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    left -= read;
                }
            }
        } finally {
            exchange.close();
        }
    }
}
