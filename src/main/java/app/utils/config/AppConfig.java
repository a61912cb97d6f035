package app.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.MapConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.SystemConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Application configuration. The first holder of a key wins: Java system properties, context parameters,
 * the additional configuration files, then the main configuration files.
 * A location is either "classpath:path" or a file path, in properties format.
 */
public class AppConfig {
    private static final String DEFAULT_LOCATION = "classpath:config/application.properties";

    /**
     * Built lazily by getInstance and replaced by each reload. The setters below only change the
     * source lists, so they take effect at the next reload.
     */
    private static AppConfig instance;
    private static List<String> configFileLocations = new ArrayList<>();
    private static final List<String> additionalConfigFileLocations = new ArrayList<>();
    /**
     * Insertion order is kept; putting a key again keeps its slot and replaces the value.
     */
    private static final Map<String, Object> contextParams = new LinkedHashMap<>();

    private final CompositeConfiguration configs;

    private AppConfig(CompositeConfiguration configs) {
        this.configs = configs;
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            reload();
        }
        return instance;
    }

    public CompositeConfiguration getConfigs() {
        return configs;
    }

    public static String getString(String key) {
        return getInstance().getConfigs().getString(key);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getInstance().getConfigs().getBoolean(key, defaultValue);
    }

    /**
     * Replaces the main configuration files (default: classpath:config/application.properties, when it exists)
     */
    public static synchronized void setConfigFileLocation(String... locations) {
        configFileLocations = new ArrayList<>(Arrays.asList(locations));
    }

    /**
     * Adds configuration files that take precedence over the main ones
     */
    public static synchronized void addConfigFileLocation(String... locations) {
        additionalConfigFileLocations.addAll(Arrays.asList(locations));
    }

    public static synchronized void addContextParamProperty(String key, String value) {
        contextParams.put(key, value);
    }

    /**
     * Rebuilds the configuration from all its sources and, when logging.config is set, reconfigures Log4j2 from it
     */
    public static synchronized void reload() {
        // CompositeConfiguration answers a key from the first added configuration that holds it,
        // so the order of the additions below is the precedence stated above the class.
        CompositeConfiguration configs = new CompositeConfiguration();
        configs.addConfiguration(new SystemConfiguration());
        configs.addConfiguration(new MapConfiguration(contextParams));
        for (String location : additionalConfigFileLocations) {
            configs.addConfiguration(load(location));
        }
        // The default file is optional and is skipped when absent. Every location set explicitly
        // must exist, or reload throws.
        if (configFileLocations.isEmpty()) {
            if (toUrl(DEFAULT_LOCATION) != null) {
                configs.addConfiguration(load(DEFAULT_LOCATION));
            }
        } else {
            for (String location : configFileLocations) {
                configs.addConfiguration(load(location));
            }
        }
        // The instance is replaced before Log4j2 is reconfigured, so a bad logging.config throws
        // but leaves the new configuration in place.
        instance = new AppConfig(configs);

        String loggingConfig = configs.getString("logging.config");
        if (loggingConfig != null) {
            try {
                // logging.config is resolved like a configuration file, so it may also be a
                // "classpath:" location.
                Configurator.reconfigure(readable(loggingConfig).toURI());
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Invalid logging configuration location " + loggingConfig, e);
            }
        }
    }

    private static PropertiesConfiguration load(String location) {
        PropertiesConfiguration config = new PropertiesConfiguration();
        try (InputStream in = readable(location).openStream()) {
            // Files are decoded as UTF-8.
            config.read(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | ConfigurationException e) {
            throw new IllegalArgumentException("Cannot read configuration file " + location, e);
        }
        return config;
    }

    /**
     * @return the URL of a "classpath:" or file location that exists; an error naming it otherwise
     */
    public static URL readable(String location) {
        URL url = toUrl(location);
        if (url == null) {
            throw new IllegalArgumentException("Cannot find configuration file " + location);
        }
        return url;
    }

    /**
     * @return the URL of a "classpath:" or file location, or null when it does not exist
     */
    private static URL toUrl(String location) {
        if (location.startsWith("classpath:")) {
            // "classpath:config/application.properties" is looked up as resource
            // "config/application.properties"; getResource gives null when absent.
            return AppConfig.class.getClassLoader().getResource(location.substring("classpath:".length()));
        }
        Path path = Paths.get(location);
        try {
            // A missing file gives null; a string that is no valid path makes Paths.get throw
            // instead.
            return Files.exists(path) ? path.toUri().toURL() : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
