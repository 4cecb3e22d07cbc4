/*
 * Stand-in for the checkip service that NetworkMgr asks for the device's public IP address (the real one
 * can't be reached from here). A small HTTP server on 127.0.0.1 at a free port, on the JDK's own
 * com.sun.net.httpserver, that answers each GET with a page giving the address the request came from.
 */
package checkip;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CheckIPServer implements AutoCloseable
{
    private final HttpServer server;

    public CheckIPServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = ("<html><head><title>Current IP Check</title></head><body>Current IP Address: "
                           + exchange.getRemoteAddress().getAddress().getHostAddress()
                           + "</body></html>").getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
    }

    /** The address to point NetworkMgr's checkip setting at. */
    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
