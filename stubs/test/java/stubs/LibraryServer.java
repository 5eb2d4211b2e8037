/*
 * Stand-in for the vendor's library server at MobirooActivity's LIB_URL. It serves one file at
 * /appLibrary.aspx: "0002" alone when the request's md5 is the file's MD5, else "0001" and the
 * file; or, when set, the status code in status alone. It listens on 127.0.0.1; the JVM's
 * http.proxyHost/http.proxyPort point LIB_URL's host at it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LibraryServer {

    private final Path library;
    private final HttpServer server;
    /** The query of each request, in order. */
    public final List<String> queries = new CopyOnWriteArrayList<>();
    /** When set, the status code answered alone, in place of "0001" or "0002". */
    public volatile String status;

    public LibraryServer(Path library) throws IOException {
        this.library = library;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/appLibrary.aspx", this::serve);
        server.start();
    }

    /** Points the JVM's HTTP proxy, and so LIB_URL's host, at this server. */
    public void useAsProxy() {
        useProxyPort(server.getAddress().getPort());
    }

    /** Points LIB_URL's host at a closed port on this machine: no connection. */
    public static void useNoConnection() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            useProxyPort(closed.getLocalPort());
        }
    }

    private static void useProxyPort(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        queries.add(query);
        byte[] file = Files.readAllBytes(library);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (status != null) {
            body.write(status.getBytes());
        } else if (query != null && Arrays.asList(query.split("&")).contains("md5=" + md5(file))) {
            body.write("0002".getBytes());
        } else {
            body.write("0001".getBytes());
            body.write(file);
        }
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream out = exchange.getResponseBody()) {
            body.writeTo(out);
        }
    }

    /** The MD5 of data in lowercase hex. */
    public static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
