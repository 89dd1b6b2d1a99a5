// Stand-in for the game servers the app names (shelf, release, game, engine, Cricket and Brian Lara
// download hosts): one file server on loopback that serves stubs/www by request path, answers Range
// requests with 206 and Content-Range, and 404s what it lacks. route() sends the app's own https URLs
// to it, whatever their host.
package com.draralor.games;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

public final class GameServer {
    private GameServer() {}

    /** Starts the server once per JVM and routes https to it; the port lives in a system property
     *  because each Robolectric sandbox loads this class again. */
    public static synchronized int route() throws IOException {
        String known = System.getProperty("gameserver.port");
        if (known != null) return Integer.parseInt(known);
        File root = new File("stubs/www").getAbsoluteFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            int from = 0, status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.matches("bytes=[0-9]+-")) {
                from = Integer.parseInt(range.substring(6, range.length() - 1));
                if (from >= body.length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    exchange.sendResponseHeaders(416, -1);
                    exchange.close();
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            exchange.sendResponseHeaders(status, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body, from, body.length - from); }
        });
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("gameserver.port", String.valueOf(port));
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty("gameserver.port")),
                        u.getFile()).openConnection();
            }
        });
        return port;
    }
}
