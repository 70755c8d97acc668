/*
 * Stand-in for the IP-lookup service that My_IP_Fragment asks (ipinfo.io), which can't be reached
 * here: an HTTP server on 127.0.0.1 and a free port. GET /json answers a JSON object whose "ip" is
 * the address that the request came from and whose "org" is that address's organisation from the
 * table below.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class IpLookupServer {

    /** IPv4 ranges and their organisations; any other address is "unknown". */
    static final String[][] ORGS = {
            {"127.0.0.0/8", "Loopback"},
            {"10.0.0.0/8", "Private network"},
            {"172.16.0.0/12", "Private network"},
            {"192.168.0.0/16", "Private network"},
    };

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json", exchange -> {
            InetAddress from = exchange.getRemoteAddress().getAddress();
            // This stub sends only ip and a bare org name. ipinfo.io's /json also gives fields
            // such as city, region, country and loc, and puts an AS number before the org name.
            byte[] body = ("{\"ip\":\"" + from.getHostAddress() + "\",\"org\":\"" + org(from) + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String org(InetAddress address) throws IOException {
        int ip = ByteBuffer.wrap(address.getAddress()).getInt();
        for (String[] row : ORGS) {
            String[] range = row[0].split("/");
            int net = ByteBuffer.wrap(InetAddress.getByName(range[0]).getAddress()).getInt();
            int mask = -1 << (32 - Integer.parseInt(range[1]));
            if ((ip & mask) == (net & mask)) {
                return row[1];
            }
        }
        return "unknown";
    }
}
