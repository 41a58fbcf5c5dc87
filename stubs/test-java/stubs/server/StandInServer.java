/*
 * Stand-in for every outside HTTP server the project talks to (pack host, statistics, validation, ads, promo,
 * subscriber, MRGS...). Not the real services: one small server on the JDK's httpserver that serves files from a
 * data folder by host and path, listening on 127.0.0.1:80 and :443 (TLS from target/stub-server.jks). The test JVM
 * maps each service host to 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file).
 *
 * Data folder (system property standin.data): <host>/<path> is the file answered for GET/HEAD/POST;
 * <host>/<path>.redirect holds a Location answered with 302; <host>/<path>.status holds a status code to answer
 * with instead of 200. Missing files answer 404. Each request is recorded in the data folder, so every class
 * loader that loads this class (Robolectric makes one per sandbox) sees the same server and the same record.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** One recorded request. */
    public static final class Request {
        public final String method, path, query, range;
        private final String host;
        private final byte[] body;

        Request(String[] f, byte[] body) {
            method = f[0]; host = f[1]; path = f[2]; query = f[3]; range = f[4];
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static final String STARTED = "standin.server.started";

    private StandInServer() {}

    /** Starts the server once per JVM. */
    public static synchronized void start() {
        File data = dataDir();
        if (System.getProperty(STARTED) != null)
            return;
        try {
            data.mkdirs();
            // A developer's other checkout may hold the ports for a while: wait for them (CI runs alone).
            for (long until = System.currentTimeMillis() + 300_000; ; Thread.sleep(1000)) {
                try (java.net.ServerSocket probe = new java.net.ServerSocket()) {
                    probe.bind(new InetSocketAddress("127.0.0.1", 80));
                    break;
                } catch (java.net.BindException busy) {
                    if (System.currentTimeMillis() > until)
                        throw busy;
                }
            }
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
            http.createContext("/", StandInServer::handle);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", StandInServer::handle);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server could not start", e);
        }
        System.setProperty(STARTED, "yes");
    }

    private static File dataDir() {
        return new File(System.getProperty("standin.data", "target/standin")).getAbsoluteFile();
    }

    /** Writes the file served for host and path (path starts with '/'). */
    public static void put(String host, String path, byte[] content) {
        File f = file(host, path);
        f.getParentFile().mkdirs();
        try {
            Files.write(f.toPath(), content);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void put(String host, String path, String content) {
        put(host, path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Removes what is served for host and path, with its redirect and status files. */
    public static void remove(String host, String path) {
        for (String ext : new String[] {"", ".redirect", ".status"})
            new File(file(host, path).getPath() + ext).delete();
    }

    /** Every request received so far, oldest first. */
    private static synchronized List<Request> requests() {
        List<Request> out = new ArrayList<>();
        File log = new File(dataDir(), "_requests/log");
        if (!log.exists())
            return out;
        try {
            for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t", -1);
                out.add(new Request(f, Files.readAllBytes(new File(log.getParentFile(), f[5]).toPath())));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** The requests received so far for one host. */
    public static List<Request> requests(String host) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests())
            if (r.host.equals(host))
                out.add(r);
        return out;
    }

    private static File file(String host, String path) {
        return new File(new File(dataDir(), host), path);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            String query = ex.getRequestURI().getRawQuery();
            String range = ex.getRequestHeaders().getFirst("Range");
            byte[] body = ex.getRequestBody().readAllBytes();
            record(new String[] {ex.getRequestMethod(), host, path, query == null ? "" : query,
                    range == null ? "" : range}, body);

            File f = file(host, path);
            File redirect = new File(f.getPath() + ".redirect");
            File status = new File(f.getPath() + ".status");
            if (redirect.isFile()) {
                ex.getResponseHeaders().set("Location", Files.readString(redirect.toPath()).trim());
                ex.sendResponseHeaders(302, -1);
                return;
            }
            int code = status.isFile() ? Integer.parseInt(Files.readString(status.toPath()).trim()) : 200;
            if (!f.isFile()) {
                ex.sendResponseHeaders(status.isFile() ? code : 404, -1);
                return;
            }
            long start = 0, length = f.length();
            if (range != null && range.startsWith("bytes=") && code == 200) {
                String[] r = range.substring(6).split("-", -1);
                start = Long.parseLong(r[0]);
                long end = r[1].isEmpty() ? f.length() - 1 : Math.min(Long.parseLong(r[1]), f.length() - 1);
                length = end - start + 1;
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + f.length());
                code = 206;
            }
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Content-Length", Long.toString(length));
                ex.sendResponseHeaders(code, -1);
                return;
            }
            ex.sendResponseHeaders(code, length == 0 ? -1 : length);
            try (FileInputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
                in.skip(start);
                byte[] buf = new byte[8192];
                for (long left = length; left > 0; ) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0)
                        break;
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
        } finally {
            ex.close();
        }
    }

    private static synchronized void record(String[] fields, byte[] body) throws IOException {
        File dir = new File(dataDir(), "_requests");
        dir.mkdirs();
        String name = "body-" + System.nanoTime();
        Files.write(new File(dir, name).toPath(), body);
        String line = String.join("\t", fields) + "\t" + name + "\n";
        Files.write(new File(dir, "log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
