/*
 * A stand-in for the licence service, not the service itself: it always refuses. Every request,
 * whatever its path or body, gets HTTP 403 with a LICENSE_REFUSED error object and a new request
 * ID, so no lease can be had through it. Run it as `java stubs/LicenseServer.java PORT`; it listens
 * on 127.0.0.1 only, 0 picks a free port, and it prints its address on start.
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class LicenseServer {
    public static void main(String[] args) throws Exception {
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("{\"error\": {\"code\": \"LICENSE_REFUSED\", \"message\": \"license refused\", \"request_id\": \""
                + UUID.randomUUID() + "\", \"retryable\": false}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }
}
