/*
 * Stand-in for an OIDC provider (an outside sign-in service), for trying OidcAccessTokenFilter on this machine.
 * Not a real provider: run as `java stubs/OidcProvider.java PORT`; it listens on localhost only,
 * POST /token issues a new random access token, and GET /userinfo answers 200 for a token it issued, else 401.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OidcProvider {
    private static final Set<String> issued = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/token", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "");
                return;
            }
            // Any POST gets a token. The body and client credentials go unread, unlike a real OIDC
            // token endpoint, which checks the grant.
            String token = UUID.randomUUID().toString();
            issued.add(token);
            answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\"}");
        });
        server.createContext("/userinfo", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            boolean valid = authorization != null && authorization.startsWith("Bearer ")
                    && issued.contains(authorization.substring(7));
            answer(exchange, valid ? 200 : 401, valid ? "{\"sub\":\"user\"}" : "");
        });
        server.start();
        System.out.println("OIDC stand-in on http://localhost:" + args[0] + " (POST /token, GET /userinfo)");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
