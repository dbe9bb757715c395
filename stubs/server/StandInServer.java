/*
 * Stand-in for the game's servers (dynamic update, CDN, statistics, notices, credentials): one small
 * HTTP server on this machine that serves the files of a folder by their path (the query is ignored)
 * and keeps every POST it gets. The settings point the program's hosts at it. When a test sets it, it
 * signs the stage check as the stage server signs it for the build's tester.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
    public static final int PORT = 18080;

    /** One POST as it came: its path with the query, and its body. */
    public static class Post {
        public final String path;
        public final byte[] body;

        Post(String path, byte[] body) {
            this.path = path;
            this.body = body;
        }
    }

    private final File root;
    private final HttpServer server;
    public final List<Post> posts = new CopyOnWriteArrayList<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** While set, every request is answered 503 (the server is down) and no POST is kept. */
    public volatile boolean unavailable;
    /** While set, the stage check is answered with its signature; else it gets an empty answer (not the stage environment). */
    public volatile boolean stageSigns;

    public StandInServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        byte[] answer;
        int code = 200;
        if (unavailable) {
            readAll(exchange.getRequestBody());
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            posts.add(new Post(exchange.getRequestURI().toString(), readAll(exchange.getRequestBody())));
        }
        File file = new File(root, path);
        String query = exchange.getRequestURI().getRawQuery();
        if (stageSigns && path.equals("/stage/toolCheck.jsp") && query != null) {
            String uidAndTime = query.replaceAll("uid=([^&]*)&time=([^&]*).*", "$1$2");
            answer = sign(uidAndTime + "SIGN_KEY_PLACEHOLDER" + "AUTH_PLACEHOLDER").getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            answer = Files.readAllBytes(file.toPath());
        } else {
            code = "POST".equals(exchange.getRequestMethod()) ? 200 : 404;
            answer = new byte[0];
        }
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The lower-case hex MD5 of the text's UTF-8 bytes. */
    private static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    public void stop() {
        server.stop(0);
    }
}
