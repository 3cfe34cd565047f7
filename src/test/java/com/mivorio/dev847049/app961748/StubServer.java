package com.mivorio.dev847049.app961748;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves stubs/media on localhost:8765, the address the screens' playlists name, with the JDK's
 * own HTTP server; when stubs/server.py already serves it there, that one is used.
 */
final class StubServer {
    private static HttpServer server;

    static void start() throws IOException {
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        } catch (BindException e) {
            return;
        }
        final File media = new File("stubs/media");
        server.createContext("/", exchange -> {
            File file = new File(media, exchange.getRequestURI().getPath());
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(media.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    static void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }
}
