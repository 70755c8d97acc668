/*
 * Stand-in for the speed-test server that MyService uses (ipv4.ikoula.testdebit.info), which can't
 * be reached here: an HTTP server on 127.0.0.1 and a free port, with several threads. GET /<n>M.iso
 * answers n MiB of bytes; POST reads the whole body and answers 200.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeedTestServer {

    static final Pattern FILE = Pattern.compile("/(\\d+)M\\.iso");

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", exchange -> {
            Matcher file = FILE.matcher(exchange.getRequestURI().getPath());
            if (exchange.getRequestMethod().equals("POST")) {
                exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
                exchange.sendResponseHeaders(200, -1);
            } else if (file.matches()) {
                long size = Long.parseLong(file.group(1)) << 20;
                exchange.sendResponseHeaders(200, size);
                try (OutputStream out = exchange.getResponseBody()) {
                    byte[] chunk = new byte[65536];
                    for (long sent = 0; sent < size; sent += chunk.length) {
                        out.write(chunk, 0, (int) Math.min(chunk.length, size - sent));
                    }
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
