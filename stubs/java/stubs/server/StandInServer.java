/*
 * A stand-in for the outside servers the app calls (the movie API, the user server, the movie
 * listing pages and the poster images). It is test tooling, not part of the app.
 *
 * The app keeps its URLs as written and reaches this server through the JVM's standard proxy
 * settings (see useAsProxy). Plain http requests arrive in absolute form; https requests arrive
 * as CONNECT and are then served over TLS with a self-signed certificate made at start-up.
 * Every connection answers one request and is closed.
 */
package stubs.server;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.net.ssl.*;

public class StandInServer {
    private static final String[] PROXY_PROPERTIES = {"http.proxyHost", "http.proxyPort", "https.proxyHost",
            "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
            "javax.net.ssl.trustStoreType"};
    static final SecureRandom RANDOM = new SecureRandom();

    private final ServerSocket serverSocket;
    private final SSLSocketFactory tlsFactory;
    private final Path trustStore;
    private final String storePassword;
    private final MovieSites movies;
    private final UserServer users = new UserServer();
    private Map<String, String> savedProperties; // guarded by this

    private StandInServer() throws IOException {
        movies = MovieSites.load();
        storePassword = randomHex(8);
        Path dir = Files.createTempDirectory("stand-in-tls");
        dir.toFile().deleteOnExit(); // registered first, so deleted after the files in it
        Path keyStore = dir.resolve("server.p12"), cert = dir.resolve("server.cer");
        trustStore = dir.resolve("trust.p12");
        for (Path p : List.of(keyStore, cert, trustStore)) {
            p.toFile().deleteOnExit();
        }
        String pw = storePassword;
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", pw, "-keypass", pw, "-validity", "2",
                "-dname", "CN=api.douban.com", "-ext", "SAN=dns:api.douban.com,dns:user-server.example,dns:localhost");
        keytool("-exportcert", "-alias", "standin", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", pw, "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(), "-storetype", "PKCS12",
                "-keystore", trustStore.toString(), "-storepass", pw);
        try (InputStream in = Files.newInputStream(keyStore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pw.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            tlsFactory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot set up TLS: " + e, e);
        }
        serverSocket = new ServerSocket(0, 100, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
    }

    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer();
        daemon(server::acceptLoop, "stand-in-accept");
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized void useAsProxy() {
        if (savedProperties == null) {
            savedProperties = new HashMap<>();
            for (String key : PROXY_PROPERTIES) {
                savedProperties.put(key, System.getProperty(key));
            }
        }
        String port = String.valueOf(getPort());
        String[] values = {"127.0.0.1", port, "127.0.0.1", port, trustStore.toString(), storePassword, "PKCS12"};
        for (int i = 0; i < values.length; i++) {
            System.setProperty(PROXY_PROPERTIES[i], values[i]);
        }
    }

    public synchronized void stop() {
        if (savedProperties != null) {
            savedProperties.forEach((k, v) -> {
                if (v == null) {
                    System.clearProperty(k);
                } else {
                    System.setProperty(k, v);
                }
            });
            savedProperties = null;
        }
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public String getVerifyCode(String sessionId) {
        return users.getVerifyCode(sessionId);
    }

    public String getLatestVerifyCode() {
        return users.getLatestVerifyCode();
    }

    /** Rows the user uploaded via updateUserAppsInfo, one map per package (whole numbers as Long). */
    public List<Map<String, Object>> getUploadedApps(String username) {
        return users.getUploadedApps(username);
    }

    /** Number of updateUserAppsInfo calls accepted so far. */
    public int getUploadCount() {
        return users.getUploadCount();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start();
        System.out.println("stand-in server on 127.0.0.1:" + server.getPort() + " (use it as http and https proxy)");
        System.out.println("https clients must trust " + server.trustStore + " (PKCS12, password "
                + server.storePassword + ")");
        new CountDownLatch(1).await();
    }

    // ---- transport ----

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                daemon(() -> serve(socket), "stand-in-connection");
            } catch (IOException e) {
                // closed by stop(), which ends the loop, or a failed accept, which is skipped
            }
        }
    }

    private void serve(Socket raw) {
        try (Socket socket = raw) {
            socket.setSoTimeout(30_000);
            InputStream in = socket.getInputStream(); // unbuffered, so no TLS bytes are read after a CONNECT
            List<String> head = readHead(in);
            if (head == null) {
                return;
            }
            String[] line = head.get(0).split(" ");
            if (!line[0].equalsIgnoreCase("CONNECT")) {
                exchange(head, in, socket.getOutputStream(), null);
                return;
            }
            int colon = line[1].lastIndexOf(':');
            String host = (colon < 0 ? line[1] : line[1].substring(0, colon)).toLowerCase(Locale.ROOT);
            int port = colon < 0 ? 443 : Integer.parseInt(line[1].substring(colon + 1));
            byte[] established = "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            socket.getOutputStream().write(established);
            socket.getOutputStream().flush();
            try (SSLSocket tls = (SSLSocket) tlsFactory.createSocket(socket, host, port, true)) {
                tls.setUseClientMode(false);
                List<String> tlsHead = readHead(tls.getInputStream());
                if (tlsHead != null) {
                    exchange(tlsHead, tls.getInputStream(), tls.getOutputStream(), host);
                }
            } catch (SSLException e) {
                System.err.println("stand-in server: TLS with the client failed for " + host + ": " + e);
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent garbage; nothing to answer
        }
    }

    private void exchange(List<String> head, InputStream in, OutputStream out, String tunnelHost) throws IOException {
        Request request = new Request(head, in, tunnelHost);
        Response response;
        try {
            response = route(request);
        } catch (RuntimeException e) {
            response = Response.text(500, "internal error: " + e);
        }
        String reason = Map.of(200, "OK", 400, "Bad Request", 403, "Forbidden", 404, "Not Found")
                .getOrDefault(response.status(), "Internal Server Error");
        StringBuilder text = new StringBuilder("HTTP/1.1 " + response.status() + " " + reason + "\r\n");
        text.append("Content-Type: ").append(response.type()).append("\r\n");
        text.append("Content-Length: ").append(response.body().length).append("\r\n");
        response.headers().forEach((k, v) -> text.append(k).append(": ").append(v).append("\r\n"));
        text.append("Connection: close\r\n\r\n");
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        out.write(response.body());
        out.flush();
    }

    private Response route(Request r) {
        switch (r.host) {
            case "api.douban.com": return movies.api(r);
            case "img.example": return movies.poster(r);
            case "git.example": return movies.serverFile(r);
            case "listing.example": return movies.listing(r);
            case "user-server.example": return users.handle(r);
            default: return Response.notFound();
        }
    }

    /** Request line and header lines, without the blank line; null at end of stream. */
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            if (b != '\n') {
                line.write(b);
                if (line.size() > 65536) {
                    throw new IOException("header line too long");
                }
                continue;
            }
            String s = line.toString(StandardCharsets.UTF_8).replaceAll("\r$", "");
            line.reset();
            if (!s.isEmpty()) {
                lines.add(s);
            } else if (!lines.isEmpty()) {
                return lines;
            }
        }
        return null;
    }

    private static void keytool(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            int exit = process.waitFor();
            if (exit != 0) {
                throw new IOException("keytool " + args[0] + " exited with " + exit + ": " + output.trim());
            }
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while running keytool");
        }
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Writes an 8-bit RGB PNG (filter 0 on every row); pixels are 0xRRGGBB, row by row. */
    static byte[] png(int width, int height, int[] pixels) {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int i = 0; i < pixels.length; i++) {
            if (i % width == 0) {
                rows.write(0);
            }
            rows.writeBytes(new byte[] {(byte) (pixels[i] >> 16), (byte) (pixels[i] >> 8), (byte) pixels[i]});
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        byte[] header = ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(typeBytes);
        png.writeBytes(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- one request and its answer ----

    static final class Request {
        final String method;
        final String host; // lower case, without port
        final String path; // repeated slashes collapsed
        final Map<String, String> query;
        final Map<String, String> headers = new HashMap<>(); // keys in lower case
        final byte[] body;

        Request(List<String> head, InputStream in, String tunnelHost) throws IOException {
            for (String line : head.subList(1, head.size())) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    String sep = key.equals("cookie") ? "; " : ", ";
                    headers.merge(key, line.substring(colon + 1).trim(), (a, b) -> a + sep + b);
                }
            }
            String[] parts = head.get(0).split(" ");
            method = parts[0].toUpperCase(Locale.ROOT);
            String rest = parts.length > 1 ? parts[1] : "/";
            String hostPort = tunnelHost != null ? tunnelHost : headers.getOrDefault("host", "");
            if (rest.matches("(?i)https?://.*")) { // absolute form, as sent to a proxy
                rest = rest.substring(rest.indexOf("//") + 2);
                int end = rest.replace('?', '/').indexOf('/');
                hostPort = end < 0 ? rest : rest.substring(0, end);
                rest = end < 0 ? "" : rest.substring(end);
            }
            int colon = hostPort.lastIndexOf(':');
            host = (colon < 0 ? hostPort : hostPort.substring(0, colon)).toLowerCase(Locale.ROOT);
            int q = rest.indexOf('?');
            String p = (q < 0 ? rest : rest.substring(0, q)).replaceAll("/{2,}", "/");
            path = p.isEmpty() ? "/" : p;
            query = parseForm(q < 0 ? "" : rest.substring(q + 1));
            // Only a body announced by Content-Length is read. A request with a chunked body gets
            // an empty body here, whereas a standard HTTP server would decode the chunks.
            body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0").trim()));
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Query parameters overlaid with the url-encoded form body. */
        Map<String, String> form() {
            Map<String, String> all = new LinkedHashMap<>(query);
            all.putAll(parseForm(bodyText()));
            return all;
        }

        static Map<String, String> parseForm(String s) {
            Map<String, String> map = new LinkedHashMap<>();
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!pair.isEmpty()) {
                    map.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
            return map;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s; // broken percent-encoding: keep it raw
            }
        }
    }

    record Response(int status, String type, byte[] body, Map<String, String> headers) {
        static Response of(int status, String type, byte[] body) {
            return new Response(status, type, body, new LinkedHashMap<>());
        }

        static Response of(int status, String type, String body) {
            return of(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        static Response text(int status, String body) {
            return of(status, "text/plain; charset=utf-8", body);
        }

        static Response notFound() {
            return text(404, "Not Found");
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
