/*
 * Checks JWT bearer tokens locally against an RSA public key that is read once when the filter
 * starts, with no call to an outside service. init must run before doFilter, because it sets the
 * verifier that isValid uses. A missing or unreadable key makes init fail with a ServletException.
 * Rejected requests get 401 together with a WWW-Authenticate: Bearer challenge.
 */
package app.utils.security.server.oauth;

import app.utils.config.AppConfig;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets a request through only with a JWT bearer token that is signed by the key of
 * spring.security.oauth2.resourceserver.jwt.public-key-location (a PEM RSA public key) and not expired
 */
public class JwtAccessTokenFilter implements Filter {
    private static final Logger LOG = LoggerFactory.getLogger(JwtAccessTokenFilter.class);
    private static final String KEY_LOCATION = "spring.security.oauth2.resourceserver.jwt.public-key-location";

    /**
     * Set only by init and null until then.
     */
    private RSASSAVerifier verifier;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String location = AppConfig.getString(KEY_LOCATION);
        try (InputStream in = AppConfig.readable(location).openStream()) {
            // Strips the PEM BEGIN/END lines and all whitespace, including line breaks, because
            // the basic Base64 decoder rejects them. What remains is the bare X.509 key body.
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
            verifier = new RSASSAVerifier((RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem))));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // Every failure is wrapped here, including an unset key (a RuntimeException from
            // readable) and bad Base64 text, so the message names both the property and the
            // location.
            throw new ServletException("Cannot read the JWT public key at " + KEY_LOCATION + "=" + location, e);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        String authorization = ((HttpServletRequest) request).getHeader("Authorization");
        // substring(7) drops the seven characters of "Bearer ", leaving only the compact token to
        // parse.
        if (authorization != null && authorization.startsWith("Bearer ") && isValid(authorization.substring(7))) {
            chain.doFilter(request, response);
        } else {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // The challenge header tells the client that a bearer token is expected.
            httpResponse.setHeader("WWW-Authenticate", "Bearer");
            httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    private boolean isValid(String token) {
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            Date expiration = jwt.getJWTClaimsSet().getExpirationTime();
            // The signature is checked first. A token with no exp claim is accepted, while one
            // whose exp equals or precedes the current time fails after() and is rejected.
            return jwt.verify(verifier) && (expiration == null || expiration.after(new Date()));
        } catch (ParseException | JOSEException e) {
            LOG.debug("Invalid JWT bearer token", e);
            return false;
        }
    }
}
