/*
 * Reads server settings from AppConfig's shared composite configuration, so each getter sees the
 * first source that holds the key and falls back to a fixed default otherwise. Getters query the
 * configuration on every call instead of caching, so they reflect the latest AppConfig.reload().
 */
package app.utils.config;

import java.util.Arrays;

import org.apache.commons.configuration2.CompositeConfiguration;

/**
 * Server settings read through AppConfig, with their defaults
 */
public class ServerConfig {

    private static CompositeConfiguration cfg() {
        return AppConfig.getInstance().getConfigs();
    }

    public static int getPort() {
        return cfg().getInt("server.port", 8065);
    }

    public static String getHost() {
        return cfg().getString("server.host", "0.0.0.0");
    }

    public static String getProtocol() {
        // An explicit server.protocol wins; without it, security.require-ssl=true yields https,
        // and anything else yields http.
        return cfg().getString("server.protocol", AppConfig.getBoolean("security.require-ssl", false) ? "https" : "http");
    }

    public static String getServletContextPath() {
        return cfg().getString("server.servlet.context-path", "/services");
    }

    public static String getMgmtContextPath() {
        return cfg().getString("management.server.base-path", "/");
    }

    /**
     * @return protocol://host:port followed by the management base path
     */
    public static String getMgmtEndpointsPrefix() {
        return String.format("%s://%s:%d%s", getProtocol(), getHost(), getPort(), getMgmtContextPath());
    }

    /**
     * @return the management endpoints listed in management.endpoints.web.exposure.include
     */
    public static String[] getMgmtEndpointsToAdd() {
        String include = cfg().getString("management.endpoints.web.exposure.include", "info,health,jolokia,prometheus");
        // Entries are trimmed after splitting on commas, so "info, health" becomes [info, health].
        return Arrays.stream(include.split(",")).map(String::trim).toArray(String[]::new);
    }
}
