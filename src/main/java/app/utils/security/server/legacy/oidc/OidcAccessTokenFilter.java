/*
 * Guards requests by forwarding their Authorization header to a configured validation URL, and
 * passes a request down the filter chain only when that URL answers 200. Each guarded request
 * makes one outbound GET through a single client held by the filter. Nothing is cached, so every
 * guarded call waits on the provider.
 */
package app.utils.security.server.legacy.oidc;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets a request through only when the OIDC provider's validation endpoint accepts its bearer token
 */
public class OidcAccessTokenFilter implements Filter {
    private static final Logger LOG = LoggerFactory.getLogger(OidcAccessTokenFilter.class);

    private final String validationEndpoint;
    /**
     * One client per filter, shared by all requests; the 10-second connect timeout bounds how long
     * an unreachable provider can hold a request.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public OidcAccessTokenFilter(String validationEndpoint) {
        this.validationEndpoint = validationEndpoint;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String authorization = ((HttpServletRequest) request).getHeader("Authorization");
        // Because of short-circuiting, a request with no header or a non-Bearer header gets 401
        // without contacting the provider.
        if (authorization != null && authorization.startsWith("Bearer ") && isValid(authorization)) {
            chain.doFilter(request, response);
        } else {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    private boolean isValid(String authorization) {
        try {
            HttpRequest validation = HttpRequest.newBuilder(URI.create(validationEndpoint))
                    .header("Authorization", authorization).timeout(Duration.ofSeconds(10)).GET().build();
            // The whole header, "Bearer " prefix included, is forwarded and the response body is
            // discarded. Only status 200 counts, so any other status means rejection.
            return httpClient.send(validation, HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (IOException | RuntimeException e) {
            LOG.error("Token validation at {} failed", validationEndpoint, e);
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the thread can still see it; the
            // request is rejected.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
