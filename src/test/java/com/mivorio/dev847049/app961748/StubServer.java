/*
 * Runs a loopback HTTP server for the tests and points the JVM's default ProxySelector at it.
 * start() binds a free port, serves files under stubs/media or the statusPage string, and swaps in
 * the selector; stop() must come after start(), since it restores the saved selector and stops the
 * saved server. The handler reads the volatile statics statusPage and notFound on every request,
 * so a test may change them between requests.
 */
package com.mivorio.dev847049.app961748;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * Serves stubs/media, as stubs/server.py does on localhost:8765, with the JDK's own HTTP server,
 * and answers the stream's status page (/7.html) with statusPage. The server takes a free port;
 * requests for localhost:8765, the address the screens' playlists name, are sent to it as to a
 * proxy, so the tests need no fixed port.
 */
final class StubServer {
    static volatile String statusPage = "";
    /** While set, every file answers 404. */
    static volatile boolean notFound;
    private static HttpServer server;
    private static ProxySelector previous;

    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final File media = new File("stubs/media");
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(media, path);
            boolean page = path.equals("/7.html");
            // The status page is always found, even while notFound is set; a file is served only
            // if its canonical path lies under stubs/media, so a path such as "/../build.gradle"
            // answers 404.
            boolean found = page || !notFound && file.isFile() && file.getCanonicalPath().startsWith(media.getCanonicalPath());
            // ISO-8859-1 turns each char of statusPage into exactly one byte.
            byte[] body = page ? statusPage.getBytes("ISO-8859-1") : found ? Files.readAllBytes(file.toPath()) : new byte[0];
            // Length -1 sends no body, matching the empty array written for a 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        // Kept so stop() can put back whatever selector was installed before.
        previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only requests for exactly localhost:8765 go through the stub; every other URI
                // connects directly.
                boolean stub = "localhost".equals(uri.getHost()) && uri.getPort() == 8765;
                return Collections.singletonList(stub ? proxy : Proxy.NO_PROXY);
            }

            // Failed proxy connections are neither reported nor retried.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    static void stop() {
        ProxySelector.setDefault(previous);
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
