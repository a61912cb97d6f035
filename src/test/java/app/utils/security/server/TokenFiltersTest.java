package app.utils.security.server;

import static app.utils.server.TestSupport.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.utils.config.AppConfig;
import app.utils.server.AppJetty;
import app.utils.server.TestSupport;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TokenFiltersTest {
    private static HttpServer oidcProvider;
    private static Server server;
    private static String url;
    private static KeyPair keyPair;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // Port 0 lets the system pick a free port.
        oidcProvider = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        oidcProvider.createContext("/userinfo", exchange -> {
            // The stub accepts only the exact header value "Bearer issued"; anything else gets
            // 401, and -1 means no body.
            boolean valid = "Bearer issued".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(valid ? 200 : 401, -1);
            exchange.close();
        });
        oidcProvider.start();

        keyPair = rsaKeyPair();
        // Writes the key as PEM with MIME Base64 line breaks, the form the JWT filter has to strip
        // before decoding.
        Path publicKey = Files.writeString(dir.resolve("public.pem"), "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keyPair.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
        System.setProperty("spring.security.oauth2.resourceserver.jwt.public-key-location", publicKey.toString());

        ServletContextHandler servletContext = new ServletContextHandler();
        // A servlet mapped to every path always answers 200, so any 401 in these tests comes from
        // a filter.
        servletContext.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
                resp.setStatus(200);
            }
        }), "/*");
        System.setProperty("validation.endpoint", "http://localhost:" + oidcProvider.getAddress().getPort() + "/userinfo");
        // The reload makes the new system property visible before the filter is added.
        AppConfig.reload();
        AppJetty.addLegacyOIDCViaFilter(servletContext, "/oidc/*");
        AppJetty.addJWTAuthorizationViaFilter(servletContext, "/jwt/*");
        // A free port with nothing listening, so validation calls to it fail to connect.
        System.setProperty("validation.endpoint", "http://localhost:" + TestSupport.freePort() + "/userinfo");
        AppConfig.reload();
        AppJetty.addLegacyOIDCViaFilter(servletContext, "/oidc-down/*");

        server = new Server(new InetSocketAddress("localhost", 0));
        server.setHandler(servletContext);
        server.start();
        // Drops the server URI's trailing slash so paths can be appended.
        url = server.getURI().toString().replaceAll("/$", "");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        oidcProvider.stop(0);
    }

    @Test
    void oidcFilterAsksTheValidationEndpoint() throws Exception {
        assertEquals(200, get(url + "/oidc/api", "Authorization", "Bearer issued").statusCode());
        assertEquals(401, get(url + "/oidc/api").statusCode());
        assertEquals(401, get(url + "/oidc/api", "Authorization", "Bearer made-up").statusCode());
        // A token the provider would accept still gets 401 when the provider cannot be reached.
        assertEquals(401, get(url + "/oidc-down/api", "Authorization", "Bearer issued").statusCode());
    }

    @Test
    void jwtFilterAcceptsOnlyUnexpiredTokensSignedWithTheConfiguredKey() throws Exception {
        Date inAMinute = new Date(System.currentTimeMillis() + 60_000);
        // A token signed with the configured private key and expiring in a minute passes.
        assertEquals(200, get(url + "/jwt/api", "Authorization", bearer(keyPair.getPrivate(), inAMinute)).statusCode());

        HttpResponse<String> missing = get(url + "/jwt/api");
        assertEquals(401, missing.statusCode());
        assertEquals("Bearer", missing.headers().firstValue("WWW-Authenticate").orElse(null));
        assertEquals(401, get(url + "/jwt/api", "Authorization", "Bearer not.a.jwt").statusCode());
        // Well formed but signed by another key pair, so the signature check fails.
        assertEquals(401, get(url + "/jwt/api", "Authorization", bearer(rsaKeyPair().getPrivate(), inAMinute)).statusCode());
        Date aMinuteAgo = new Date(System.currentTimeMillis() - 60_000);
        // Expired a minute ago, so the exp check rejects it despite a valid signature.
        assertEquals(401, get(url + "/jwt/api", "Authorization", bearer(keyPair.getPrivate(), aMinuteAgo)).statusCode());
    }

    private static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Signs an RS256 JWT with the given key and returns it as a complete Authorization header
     * value.
     */
    private static String bearer(PrivateKey key, Date expiration) throws Exception {
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256),
                new JWTClaimsSet.Builder().subject("user").expirationTime(expiration).build());
        jwt.sign(new RSASSASigner(key));
        return "Bearer " + jwt.serialize();
    }
}
