/*
 * Small helpers for the server tests: picking a free port, building a Basic Authorization value,
 * and sending requests with no body through java.net.http.
 */
package app.utils.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP helpers shared by the tests
 */
public class TestSupport {

    /**
     * Binding to port 0 lets the OS choose a free port. The socket is closed before the port
     * number is returned, so the caller binds to the port later.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static String basicAuth(String user, String password) {
        // For example, user "admin" and password "secret" give "Basic YWRtaW46c2VjcmV0", which is
        // the Base64 of "admin:secret" in UTF-8.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static HttpResponse<String> get(String url, String... headers) throws Exception {
        return send("GET", url, headers);
    }

    /**
     * Sends a request with the given header names and values, through a client made with the JVM's default SSL context
     */
    public static HttpResponse<String> send(String method, String url, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody());
        // Headers must come as name, value pairs. With an odd count, reading headers[i + 1] for
        // the last name throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        // A new client is built for every call. It uses the default SSL context, so https calls
        // rely on the JVM trust store holding the server's certificate.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
