/*
 * Builds the embedded HTTP side of an application: a CXF Jetty server engine or a plain Jetty
 * server, optional TLS from the configured key store, management servlets (Jolokia, Prometheus
 * metrics, health, readiness, info, shutdown) guarded by HTTP Basic authentication, cross-origin
 * and token filters, and CXF JMX instrumentation. Every method is static and reads its settings
 * through AppConfig and ServerConfig at call time, so parseCmdLineAndPrintBanner, which records
 * command-line values and reloads the configuration, has to run before the others for those values
 * to take effect. A usual path is createServer(Bus), then the add* methods on one
 * ServletContextHandler, then startServer to bind that context under the management prefix. All
 * Basic-auth paths of a context share the one security handler that the first
 * addBasicAuthentication call creates.
 */
package app.utils.server;

import app.utils.config.AppConfig;
import app.utils.config.ServerConfig;
import app.utils.security.server.legacy.oidc.OidcAccessTokenFilter;
import app.utils.security.server.oauth.JwtAccessTokenFilter;
import app.utils.server.management.info.InfoServlet;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.binder.jetty.JettyConnectionMetrics;
import io.micrometer.core.instrument.binder.jetty.JettySslHandshakeMetrics;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.logging.Log4j2Metrics;
import io.micrometer.core.instrument.binder.system.DiskSpaceMetrics;
import io.micrometer.core.instrument.binder.system.FileDescriptorMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.MetricsServlet;
import io.prometheus.jmx.BuildInfoCollector;
import io.prometheus.jmx.JmxCollector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.UUID;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;

import org.apache.camel.CamelContext;
import org.apache.camel.support.jsse.KeyManagersParameters;
import org.apache.camel.support.jsse.KeyStoreParameters;
import org.apache.camel.support.jsse.SSLContextParameters;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.Bus;
import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.configuration.jsse.TLSServerParametersConfig;
import org.apache.cxf.configuration.security.ClientAuthentication;
import org.apache.cxf.configuration.security.KeyManagersType;
import org.apache.cxf.configuration.security.KeyStoreType;
import org.apache.cxf.configuration.security.TLSServerParametersType;
import org.apache.cxf.jaxrs.provider.dom4j.DOM4JProvider;
import org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet;
import org.apache.cxf.management.counters.CounterRepository;
import org.apache.cxf.management.jmx.InstrumentationManagerImpl;
import org.apache.cxf.transport.http_jetty.JettyHTTPHandler;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jolokia.http.AgentServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static setup helpers; the only field is the logger, so any state lives in
 * AppConfig, system properties, the CXF bus, the servlet context or the Jetty server passed in.
 */
public class AppJetty {
    private static final Logger LOG = LoggerFactory.getLogger(AppJetty.class);

    /**
     * Fetches the composite configuration through AppConfig.getInstance() on every call instead of
     * caching it, so each read goes through whatever instance AppConfig holds at that moment,
     * including after a reload.
     */
    public static CompositeConfiguration cfg() {
        return AppConfig.getInstance().getConfigs();
    }

    /**
     * Configurable method to set Jetty listen port and other options
     *
     * @return Jetty Server
     */
    @Deprecated
    public static Server createServer() {
        // The port comes from ServerConfig; no host, TLS or handlers are set, so the caller must
        // add them before starting the returned server.
        int webPort = ServerConfig.getPort();

        return new Server(webPort);
    }

    /**
     * Cxf RestServlet (servlet used for JaxRs server)
     *
     * @param servletContext
     * @param applicationClassName
     */
    @Deprecated
    public static void addCxfJaxRSServlet(ServletContextHandler servletContext, String applicationClassName) {
        // The CXF servlet is given its service class and providers only through init parameters,
        // which it reads when the servlet is initialised, not here.
        ServletHolder cxfServletHolder = new ServletHolder(new CXFNonSpringJaxrsServlet());
        // Takes the class name as a string; an unknown name only fails later, when the servlet
        // starts.
        cxfServletHolder.setInitParameter("jaxrs.serviceClasses", applicationClassName);
        cxfServletHolder.setInitParameter("jaxrs.providers", DOM4JProvider.class.getName());
        servletContext.addServlet(cxfServletHolder, ServerConfig.getServletContextPath() + "/*");
    }

    /**
     * Configurable method to set Jetty listen port and other options
     *
     * @return JettyHTTPServerEngine Server Engine for JAX-RS
     */
    public static JettyHTTPServerEngine createServer(Bus cxfBus) {
        // The bus must carry a JettyHTTPServerEngineFactory extension; without one this is null
        // and the calls below fail with a NullPointerException.
        JettyHTTPServerEngineFactory serverEngineFactory = cxfBus.getExtension(JettyHTTPServerEngineFactory.class);

        // TLS parameters are registered for the host and port before the engine is created, so
        // that the engine made on the next lines for the same host and port is built with them;
        // reversing the two steps would leave the engine without TLS.
        if (AppConfig.getBoolean("security.require-ssl", false)) {
            try {
                TLSServerParameters params = getTLSConfig();
                serverEngineFactory.setTLSServerParametersForPort(ServerConfig.getHost(), ServerConfig.getPort(), params);
            } catch (GeneralSecurityException | IOException e) {
                // A key store or TLS setup failure is turned into an unchecked exception so the
                // application stops here instead of serving plain HTTP on a port meant to be
                // secure.
                throw new RuntimeException(String.format("Setting Jetty server SSL resulted in exception - port %d will not be started",
                        ServerConfig.getPort()), e);
            }
        }

        try {
            // Host, port and protocol all come from ServerConfig; the protocol should agree with
            // security.require-ssl, since the TLS choice above is made only from that flag.
            return serverEngineFactory.createJettyHTTPServerEngine(ServerConfig.getHost(), ServerConfig.getPort(),
                    ServerConfig.getProtocol());
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException(String.format("Creatng Jetty server at %s://%s:%s resulted in exception",
                            ServerConfig.getProtocol(), ServerConfig.getHost(), ServerConfig.getPort()), e);
        }
    }

    /**
     * Bind the Jetty server engine with the management HTTP request handler
     *
     * @param cxfBus     CXF Bus
     * @param serverEngine
     * @param servletContext
     */
    public static void startServer(Bus cxfBus, JettyHTTPServerEngine serverEngine, ServletContextHandler servletContext) {
        // The handler serves the given servlet context under the management context path and is
        // tied to the CXF bus, so management servlets added to that context become reachable
        // through the CXF engine.
        JettyHTTPHandler jettyHttpHandler = new ManagementEndpointsHTTPHandler(cxfBus, servletContext, ServerConfig.getMgmtContextPath());

        try {
            URL mgmtUrl = new URL(ServerConfig.getMgmtEndpointsPrefix());
            serverEngine.addServant(mgmtUrl, jettyHttpHandler);
            // Giving the context the engine's Jetty server lets servlets, filters and the security
            // handler added earlier or later run inside that server.
            servletContext.setServer(serverEngine.getServer());
            // the servlet context is registered as a managed bean of the server
            serverEngine.getServer().addManaged(servletContext);
        } catch (MalformedURLException e) {
            // A bad prefix is only logged: the server keeps running without management endpoints,
            // and the servlet context is then not attached to the server at all.
            LOG.error(String.format("Converting %s to URL resulted in exception - management endpoints will not be available",
                            ServerConfig.getMgmtEndpointsPrefix()), e);
        }
    }

    /**
     * Enables management endpoints (e.g. health, shutdown, jolokia)
     *
     * @param serverEngine
     * @param servletContext
     */
    public static void addMgmtEndpoints(JettyHTTPServerEngine serverEngine, ServletContextHandler servletContext, boolean includePrometheus) {
        // Passes a null Camel context, so the health, readiness, info and shutdown servlets are
        // built without one.
        addMgmtServlets(null, serverEngine, servletContext, includePrometheus);
    }

    /**
     * Add management endpoints (e.g. health, shutdown, jolokia)
     *
     * @param camelContext     Camel context
     * @param serverEngine
     * @param servletContext
     */
    public static void addMgmtEndpoints(CamelContext camelContext, JettyHTTPServerEngine serverEngine,
                                        ServletContextHandler servletContext, boolean includePrometheus) {
        addMgmtServlets(camelContext, serverEngine, servletContext, includePrometheus);
   }

    /**
     * Protected shared body of both public overloads; the Camel context may be null and is handed
     * as-is to the servlets that take one.
     */
    protected static void addMgmtServlets(CamelContext camelContext, JettyHTTPServerEngine serverEngine,
                                          ServletContextHandler servletContext, boolean includePrometheus) {
        // Basic auth on management endpoints is on unless management.endpoints.secured is set to
        // false; it does not apply to Jolokia and shutdown, which get auth in every case.
        boolean addAuth = AppConfig.getBoolean("management.endpoints.secured", true);
        // Endpoints are added in the configured order; unknown names are skipped without a
        // message, and a name listed twice would register its servlet and constraint twice.
        for (String endpointToAdd : ServerConfig.getMgmtEndpointsToAdd()) {
            if ("jolokia".equals(endpointToAdd)) {
                addJolokiaServlet(servletContext);
            } else if (includePrometheus && "prometheus".equals(endpointToAdd)) {
                addPrometheusServlet(servletContext, addAuth);
            } else if ("health".equals(endpointToAdd)) {
                // One "health" entry yields two servlets, at "/health" for liveness and at
                // "/ready" for readiness, both with the same auth setting.
                addServlet(servletContext, new LivenessServlet(camelContext), "health", addAuth);
                addServlet(servletContext, new ReadinessServlet(camelContext), "ready", addAuth);
            } else if ("info".equals(endpointToAdd)) {
                addServlet(servletContext, new InfoServlet(camelContext), "info", addAuth);
            } else if ("shutdown".equals(endpointToAdd)) {
                // Shutdown is always protected, since it is passed true rather than addAuth, and
                // it also gets the server engine, which the other servlets do not.
                addServlet(servletContext, new ShutdownServlet(camelContext, serverEngine), "shutdown", true);
            }
        }
    }

    /**
     * Adds Jolokia endpoints to the servlet context
     *
     * @param servletContext
     */
    public static void addJolokiaServlet(ServletContextHandler servletContext) {
        // Jetty creates the Jolokia servlet from its class when the context starts, under the
        // holder name "jolokia".
        ServletHolder jolokiaServlet = new ServletHolder("jolokia", AgentServlet.class);
        String suffix = String.format("/%s/*", "jolokia");
        servletContext.addServlet(jolokiaServlet, suffix);

        // always add auth
        addBasicAuthentication(servletContext, suffix);
    }

    /**
     * Adds Prometheus endpoints to the servlet context
     *
     * @param servletContext
     */
    public static void addPrometheusServlet(ServletContextHandler servletContext, boolean addAuth) {
        // binds system, JVM, logging and Jetty metrics to a Prometheus meter registry
        final CollectorRegistry collectorRegistry = CollectorRegistry.defaultRegistry;
        // The meter registry wraps the JVM-wide default collector registry, so MetricsServlet,
        // which is given that same registry below, serves the Micrometer meters, the build-info
        // and JMX collectors and anything else registered on the default registry.
        final PrometheusMeterRegistry meterRegistry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT, collectorRegistry, Clock.SYSTEM);

        new UptimeMetrics().bindTo(meterRegistry);
        new ProcessorMetrics().bindTo(meterRegistry);
        new FileDescriptorMetrics().bindTo(meterRegistry);
        // Reports disk space for the process working directory, whatever that is at startup.
        new DiskSpaceMetrics(new File(".")).bindTo(meterRegistry);

        new JvmMemoryMetrics().bindTo(meterRegistry);
        new JvmThreadMetrics().bindTo(meterRegistry);
        new ClassLoaderMetrics().bindTo(meterRegistry);
        // The GC, heap-pressure and Log4j2 binders are kept by reference, unlike the others,
        // because they are handed to ServletResourceManager below.
        final JvmGcMetrics jvmGcMetrics = new JvmGcMetrics();
        jvmGcMetrics.bindTo(meterRegistry);
        final JvmHeapPressureMetrics jvmHeapPressureMetrics = new JvmHeapPressureMetrics();
        jvmHeapPressureMetrics.bindTo(meterRegistry);

        Log4j2Metrics log4j2Metrics = new Log4j2Metrics();
        log4j2Metrics.bindTo(meterRegistry);

        // These constructors receive only the meter registry.
        new JettyConnectionMetrics(meterRegistry);
        new JettySslHandshakeMetrics(meterRegistry);

        // adds metrics collected in build time
        new BuildInfoCollector().register(collectorRegistry);

        // adds jmx metrics collected during app execution
        String sourceFileLocation = "config/jmx-prometheus.yaml";
        // try-with-resources accepts a null resource, so a missing YAML file reaches the else
        // branch without an exception and the stream is closed in every other case.
        try (InputStream resourceAsStream = AppJetty.class.getClassLoader().getResourceAsStream(sourceFileLocation)) {
            if (resourceAsStream != null ) {
                // The JMX collector takes its rules from the YAML stream and registers on the same
                // default registry, so its metrics appear in the same scrape output.
                new JmxCollector(resourceAsStream).register(collectorRegistry);
            } else {
                LOG.error("Failed to load file " + sourceFileLocation + ", Prometheus JMX metrics collector will not be registered");
            }
        } catch (Exception e) {
            // Any failure while reading the rules or registering is only logged; the Prometheus
            // servlet is still added below, just without JMX metrics.
            LOG.error("Failed to initialize Prometheus JMX metrics collector", e);
        }

        ServletResourceManager resourceManager = new ServletResourceManager(jvmGcMetrics, jvmHeapPressureMetrics, log4j2Metrics);
        // The resource manager is registered as an event listener of the servlet context and gets
        // the three binders kept above, tying them to the context's life cycle.
        servletContext.addEventListener(resourceManager);

        ServletHolder prometheusServlet = new ServletHolder("prometheus", new MetricsServlet(meterRegistry.getPrometheusRegistry()));
        // An exact path, "/prometheus", unlike the prefix pattern used for Jolokia, so only that
        // one path is served and constrained.
        String suffix = String.format("/%s", "prometheus");
        servletContext.addServlet(prometheusServlet, suffix);

        if (addAuth) {
            addBasicAuthentication(servletContext, suffix);
        }
    }

    /**
     * Adds given servlet to the servlet context
     *
     * @param servletContext
     */
    public static void addServlet(ServletContextHandler servletContext, HttpServlet servlet, String mgmtEndpoint, boolean addAuth) {
        // The holder wraps an already built servlet instance, so the same object serves every
        // request to the path.
        ServletHolder mgmtServlet = new ServletHolder(servlet);
        // Builds an exact path from the endpoint name, e.g. "health" becomes "/health"; the same
        // string is used for both the mapping and the auth constraint so they cannot drift apart.
        String suffix = String.format("/%s", mgmtEndpoint);

        servletContext.addServlet(mgmtServlet, suffix);

        if (addAuth) {
            addBasicAuthentication(servletContext, suffix);
        }
    }

    /**
     * Enables CXF JMX instrumentation on the platform MBean server
     *
     * @param cxfBus
     */
    public static void addJmxManagement(Bus cxfBus) {
        InstrumentationManagerImpl im = new InstrumentationManagerImpl(cxfBus);
        im.setUsePlatformMBeanServer(true);
        im.getMBeanServer();
        im.setBus(cxfBus);
        im.setEnabled(true);
        im.init();

        // Register CXF CounterRepository
        CounterRepository cxfCounter = new CounterRepository();
        cxfCounter.setBus(cxfBus);
    }

    /**
     * Adds a cross-origin filter, without credentials, for all request paths of the given servlet context
     *
     * @param servletContext
     */
    public static void addCrossOriginFilter(ServletContextHandler servletContext) {
        // Jetty creates the filter from its class; only the credentials flag is set, so origins,
        // methods and headers keep the filter's defaults.
        FilterHolder holder = new FilterHolder(CrossOriginFilter.class);
        holder.setName("cross-origin");
        holder.setInitParameter(CrossOriginFilter.ALLOW_CREDENTIALS_PARAM, "false");
        // Runs on every path of the context, for original requests only, not for forwards,
        // includes or error dispatches.
        servletContext.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
    }

    /**
     * Applies basic auth to the supplied url path (eg /) of the given servlet context
     *
     * @param servletContext
     * @param constraintPath
     */
    public static void addBasicAuthentication(ServletContextHandler servletContext, String constraintPath) {
        // Each call builds a new constraint that requires an authenticated user holding the role
        // "user"; the name "BASIC" only labels the constraint.
        Constraint constraint = new Constraint();
        constraint.setName("BASIC");
        constraint.setRoles(new String[]{"user"});
        constraint.setAuthenticate(true);

        // The first call on a context creates the whole security setup; every later call only adds
        // a path mapping, so the authenticator, realm and user store from the first call serve all
        // protected paths.
        if (servletContext.getSecurityHandler() == null) {
            ConstraintSecurityHandler security = new ConstraintSecurityHandler();

            ConstraintMapping mapping = new ConstraintMapping();
            mapping.setPathSpec(constraintPath);
            mapping.setConstraint(constraint);
            // Starts the handler with the one mapping for this path; later calls append to the
            // handler's mapping list in the else branch below.
            security.setConstraintMappings(Collections.singletonList(mapping));

            BasicAuthenticator authenticator = new BasicAuthenticator();
            servletContext.setSecurityHandler(security);
            // The security handler and the login service are given the same realm name so the
            // login service is the one used for that realm.
            String realmName = "TalendRealm";
            security.setRealmName(realmName);
            security.setAuthenticator(authenticator);
            UserStore userStore = new UserStore();
            // Username and password are read only here, when the first constraint is created, so
            // generateUserNameAndPassword has to run before the first protected path is added for
            // its values to reach this store; the single user is given the role the constraints
            // require.
            userStore.addUser(cfg().getString("security.user.name"),
                            new Password(cfg().getString("security.user.password")),
                            new String[]{"user"});
            HashLoginService loginService = new HashLoginService();
            loginService.setName(realmName);
            loginService.setUserStore(userStore);

            security.setLoginService(loginService);
        } else {
            ConstraintMapping mapping = new ConstraintMapping();
            mapping.setPathSpec(constraintPath);
            mapping.setConstraint(constraint);

            // Assumes the existing handler is a ConstraintSecurityHandler, as created above; any
            // other security handler on the context makes this cast throw ClassCastException.
            ConstraintSecurityHandler security = (ConstraintSecurityHandler) servletContext.getSecurityHandler();
            security.getConstraintMappings().add(mapping);
        }
    }

    /**
     * Adds a web filter to the given servlet context that exposes it on the supplied url path (eg /)
     * and authenticates any HTTP requests, directed to the path, against the configured OIDC service
     *
     * @param servletContext
     * @param constraintPath
     */
    public static void addLegacyOIDCViaFilter(ServletContextHandler servletContext, String constraintPath) {
        // The validation endpoint is read once here and fixed in the filter instance; changing the
        // setting afterwards does not affect this filter.
        OidcAccessTokenFilter filter = new OidcAccessTokenFilter(cfg().getString("validation.endpoint"));
        FilterHolder filterHolder = new FilterHolder(filter);
        // Only original requests on the given path pattern pass through the filter, the same
        // dispatch rule as the JWT filter below.
        servletContext.addFilter(filterHolder, constraintPath, EnumSet.of(DispatcherType.REQUEST));
    }

    /**
     * Adds a web filter to the given servlet context that exposes it on the supplied url path (eg /)
     * and authenticates any HTTP requests, directed to the path, using JWT bearer tokens received in
     * 'Authorization' header of the request
     *
     * @param servletContext
     * @param constraintPath
     */
    public static void addJWTAuthorizationViaFilter(ServletContextHandler servletContext, String constraintPath) {
        // The filter is built without arguments, so any configuration it needs is read by the
        // filter itself.
        JwtAccessTokenFilter filter = new JwtAccessTokenFilter();
        FilterHolder filterHolder = new FilterHolder(filter);
        servletContext.addFilter(filterHolder, constraintPath, EnumSet.of(DispatcherType.REQUEST));
    }

    /**
     * if security.require-ssl=true, enable tls on given ports
     *
     * @param cxfBus
     * @param ports
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public static void addSSLSupport(Bus cxfBus, int... ports) throws IOException, GeneralSecurityException {
        // Does nothing unless security.require-ssl is true; with the flag on and no ports passed,
        // the key store is still read but no port is configured.
        if (AppConfig.getBoolean("security.require-ssl", false)) {
            JettyHTTPServerEngineFactory serverEngineFactory = cxfBus.getExtension(JettyHTTPServerEngineFactory.class);

            // One parameter object is built and shared by all ports, so every listed port serves
            // the same key store and certificate alias.
            TLSServerParameters params = getTLSConfig();

            for (int port : ports) {
                // This overload takes a port only, with no host, unlike the host-and-port form
                // used in createServer(Bus); it must run before the engines for these ports are
                // created to affect them.
                serverEngineFactory.setTLSServerParametersForPort(port, params);
            }
        }
    }

    /**
     * Builds CXF TLS server settings from the server.ssl.* keys; the constructor of the returned
     * config loads the key store, which is where the declared IOException and
     * GeneralSecurityException come from.
     */
    protected static TLSServerParametersConfig getTLSConfig() throws IOException, GeneralSecurityException {
        TLSServerParametersType tlsServerParameters = new TLSServerParametersType();
        tlsServerParameters.setCertAlias(cfg().getString("server.ssl.key-store-alias"));
        // Client certificates are neither required nor requested, so clients authenticate only by
        // other means such as Basic auth or tokens.
        ClientAuthentication cau = new ClientAuthentication();
        cau.setRequired(false);
        cau.setWant(false);
        tlsServerParameters.setClientAuthentication(cau);

        KeyManagersType kmt = new KeyManagersType();

        KeyStoreType kst = new KeyStoreType();
        // A relative key store path is resolved against the working directory, e.g. "keystore.p12"
        // run from /opt/app becomes /opt/app/keystore.p12.
        kst.setFile(Paths.get(cfg().getString("server.ssl.key-store")).toAbsolutePath().toString());
        kst.setPassword(cfg().getString("server.ssl.key-store-password"));
        kst.setType(cfg().getString("server.ssl.key-store-type"));
        kmt.setKeyStore(kst);
        // The key store password is also used as the key password, so the private key must be
        // protected by the same password as the store.
        kmt.setKeyPassword(cfg().getString("server.ssl.key-store-password"));

        tlsServerParameters.setKeyManagers(kmt);
        return new TLSServerParametersConfig(tlsServerParameters);
    }

    /**
     * if security.require-ssl=true, enable tls on given server
     *
     * @param server
     */
    public static void addSSLSupport(Server server) {
        // Does nothing unless security.require-ssl is true; otherwise the server keeps whatever
        // connectors it already has.
        if (AppConfig.getBoolean("security.require-ssl", false)) {
            HttpConfiguration https_config = new HttpConfiguration();
            https_config.setSecureScheme("https");
            // The secure port is the same as the listen port, so redirects and confidentiality
            // checks point back at this one connector.
            https_config.setSecurePort(ServerConfig.getPort());

            // The customizer lets requests arriving over TLS be marked as secure and carry TLS
            // details.
            SecureRequestCustomizer src = new SecureRequestCustomizer();
            https_config.addCustomizer(src);

            // Unlike getTLSConfig, the path is checked for existence first so a missing key store
            // fails at once with its absolute path in the message.
            File keystoreFile = Paths.get(cfg().getString("server.ssl.key-store")).toFile();
            if (!keystoreFile.exists()) {
                throw new RuntimeException("Could not setup keystore {} file not found" + keystoreFile.getAbsolutePath());
            }

            SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
            sslContextFactory.setKeyStorePath(keystoreFile.getAbsolutePath());
            sslContextFactory.setKeyStorePassword(cfg().getString("server.ssl.key-store-password"));
            sslContextFactory.setKeyStoreType(cfg().getString("server.ssl.key-store-type"));
            sslContextFactory.setCertAlias(cfg().getString("server.ssl.key-store-alias"));
            try {
                // Starting the factory here loads the key store and alias, so a wrong password,
                // type or alias fails now, wrapped in a RuntimeException, instead of when the
                // first client connects.
                sslContextFactory.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // The TLS factory is named first so incoming bytes are decrypted before being parsed
            // as HTTP/1.1 by the second factory.
            ServerConnector https = new ServerConnector(server,
                    new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
                    new HttpConnectionFactory(https_config));

            https.setPort(ServerConfig.getPort());
            https.setHost(ServerConfig.getHost());
            // Replaces all existing connectors with this single HTTPS one, so the plain HTTP
            // listener made by createServer() is dropped on the same host and port.
            server.setConnectors(new Connector[]{https});
        }
    }

    /**
     * Create a SSLContextParameters object from the configured key store,
     * for use in Camel or CXF clients
     *
     * @return null if security.require-ssl=false enabling plain no ssl usage
     * otherwise a SSLContextParameters using the configured key store and alias
     */
    public static SSLContextParameters buildSSLContext() {
        // Reads the same keys as getTLSConfig and addSSLSupport, so clients built with the result
        // use the server's own key store and alias.
        CompositeConfiguration cfg = AppConfig.getInstance().getConfigs();
        if (cfg.getBoolean("security.require-ssl", false)) {
            KeyStoreParameters keyStoreParameters = new KeyStoreParameters();
            // a file path, as for the Jetty server; Camel would look a plain name up on the class path
            keyStoreParameters.setResource("file:" + cfg.getString("server.ssl.key-store"));
            // The store password is reused as the key password, as in getTLSConfig.
            keyStoreParameters.setPassword(cfg.getString("server.ssl.key-store-password"));

            KeyManagersParameters keyManagersParameters = new KeyManagersParameters();
            keyManagersParameters.setKeyStore(keyStoreParameters);
            keyManagersParameters.setKeyPassword(cfg.getString("server.ssl.key-store-password"));

            SSLContextParameters sslContextParameters = new SSLContextParameters();
            // Only key managers are set; no trust managers are configured here, so whoever uses
            // this object decides how peers are trusted.
            sslContextParameters.setKeyManagers(keyManagersParameters);
            sslContextParameters.setCertAlias(cfg.getString("server.ssl.key-store-alias"));
            return sslContextParameters;
        } else {
            // Returns null when TLS is off, so callers must check for null before passing this on.
            return null;
        }
    }

    /**
     * Fills in missing Basic-auth credentials: an empty or absent username becomes "user" and an
     * empty or absent password becomes a random UUID string of 36 characters; each value is set as
     * a system property, and the configuration is reloaded only if at least one was generated.
     */
    public static void generateUserNameAndPassword() {
        String currentUser = AppConfig.getString("security.user.name");
        boolean doReload = false;
        if (StringUtils.isEmpty(currentUser)) {
            currentUser = "user";
            // The value goes into a system property and the reload below is what lets later
            // AppConfig reads see it; the local variable is only used for the log message.
            System.setProperty("security.user.name", currentUser);
            doReload = true;
            LOG.warn("username is not available, generating");
        }

        String currentPassword = AppConfig.getString("security.user.password");
        if (StringUtils.isEmpty(currentPassword)) {
            currentPassword = UUID.randomUUID().toString();
            System.setProperty("security.user.password", currentPassword);
            doReload = true;
            LOG.warn("password is not available, generating");

            // The generated credentials are written to the log at warn level, so they can be read
            // from the log output when the password was not configured.
            LOG.warn(String.format("%n%nUsing generated security credentials %nusername: %s %npassword: %s%n%n" +
                                    "This generated password is for development use only. %n" +
                                    "Your security configuration must be updated before running your application " +
                                    "in production.%n", currentUser, currentPassword));
        }

        // One reload covers both values, and it is skipped entirely when both were already
        // configured.
        if (doReload) {
            AppConfig.reload();
        }

    }

    /**
     * Parses the command-line options, turns them into config locations, context parameters and
     * system properties, reloads the configuration and then prints the banner; --help and parse
     * errors print usage and end in a RuntimeException that the caller has to handle.
     */
    public static void parseCmdLineAndPrintBanner(String[] args) {
        Options options = new Options();

        Option help = Option.builder("h").longOpt("help").desc("print this message").build();

        // Two values split at '=' let "--context_param key=value" yield key and value; repeating
        // the option adds more pairs, read below through getOptionProperties.
        Option contextParam = Option.builder().longOpt("context_param")
                .desc("To override a context parameter or a property --context_param  key=value").numberOfArgs(2)
                .valueSeparator('=').build();

        Option context = Option.builder().longOpt("context").desc("To set the context name ").hasArg().build();

        Option stat = Option.builder().longOpt("stat_port").desc("To set statistic port number ").hasArg().build();

        Option pid = Option.builder().longOpt("pid").desc("To force pid of the job ").hasArg().build();

        // A comma separated list gives several files, e.g. "--config_location
        // a.properties,b.properties" yields two locations.
        Option configLoc = Option.builder().longOpt("config_location")
                .desc("To set the configuration files to read, separated by ,").hasArgs().valueSeparator(',').build();

        // The legacy dotted long names are aliases; each pair writes to the same target, and in
        // the checks below the new name is handled after the legacy one so it wins when both are
        // given.
        Option configAdditionalLocLegacy = Option.builder().longOpt("spring.config.additional-location")
                .desc("Alias for config_additional_location. To set the additional configuration files to read, separated by ,").hasArgs()
                .valueSeparator(',').build();
        Option configAdditionalLoc = Option.builder().longOpt("config_additional_location")
                .desc("To set the additional configuration files to read, separated by ,").hasArgs()
                .valueSeparator(',').build();

        Option serverPortLegacy = Option.builder().longOpt("server.port")
                .desc("Alias for server_port. he port on which the server will listen").hasArgs().build();
        Option serverPort = Option.builder().longOpt("server_port")
                .desc("The port on which the server will listen").hasArgs().build();

        Option loggingConfigLegacy = Option.builder().longOpt("logging.config")
                .desc("Alias for logging_config. Location of the logging configuration file").hasArgs().build();

        Option loggingConfig = Option.builder().longOpt("logging_config")
                .desc("Location of the logging configuration file").hasArgs().build();

        Option banner = Option.builder().longOpt("banner").desc("To set the location of the banner file").hasArg()
                .build();

        options.addOption(help).addOption(contextParam).addOption(context).addOption(stat).addOption(pid)
                .addOption(configLoc).addOption(configAdditionalLocLegacy).addOption(configAdditionalLoc)
                .addOption(serverPortLegacy).addOption(serverPort).addOption(loggingConfigLegacy)
                .addOption(loggingConfig)
                .addOption(banner);

        // DefaultParser accepts both "--name value" and "--name=value" forms for long options.
        CommandLineParser parser = new DefaultParser();
        HelpFormatter helper = new HelpFormatter();

        try {
            CommandLine cmd = parser.parse(options, args);
            if (cmd.hasOption(help)) {
                helper.printHelp("Usage:", options);
                // Help is signalled by an exception, not by exiting, so the caller decides how to
                // stop.
                throw new RuntimeException("Exit");
            }

            if (cmd.hasOption(configLoc)) {
                String[] configFiles = cmd.getOptionValues(configLoc);
                // Replaces the configured locations, while the two additional-location options
                // below add to them; both additional forms are applied if both are given, legacy
                // first.
                AppConfig.setConfigFileLocation(configFiles);
            }

            if (cmd.hasOption(configAdditionalLocLegacy)) {
                String[] configFiles = cmd.getOptionValues(configAdditionalLocLegacy);
                AppConfig.addConfigFileLocation(configFiles);
            }

            if (cmd.hasOption(configAdditionalLoc)) {
                String[] configFiles = cmd.getOptionValues(configAdditionalLoc);
                AppConfig.addConfigFileLocation(configFiles);
            }

            if (cmd.hasOption(serverPortLegacy)) {
                // Later setProperty calls overwrite earlier ones, e.g. "--server.port 8081
                // --server_port 9090" leaves server.port at 9090.
                System.setProperty("server.port", cmd.getOptionValue(serverPortLegacy));
            }

            if (cmd.hasOption(serverPort)) {
                System.setProperty("server.port", cmd.getOptionValue(serverPort));
            }

            if (cmd.hasOption(loggingConfigLegacy)) {
                System.setProperty("logging.config", cmd.getOptionValue(loggingConfigLegacy));
            }

            if (cmd.hasOption(loggingConfig)) {
                System.setProperty("logging.config", cmd.getOptionValue(loggingConfig));
            }

            if (cmd.hasOption(context)) {
                System.setProperty("context", cmd.getOptionValue(context));
            }

            if (cmd.hasOption(contextParam)) {
                // getOptionProperties returns the pairs as Properties, so a key given twice keeps
                // only its last value; each pair is then handed to AppConfig.
                cmd.getOptionProperties(contextParam)
                        .forEach((key, value) -> AppConfig.addContextParamProperty((String) key, (String) value));
            }

            if (cmd.hasOption(banner)) {
                System.setProperty("banner.location", cmd.getOptionValue(banner));
            }

            if (cmd.hasOption(pid)) {
                System.setProperty("pid", cmd.getOptionValue(pid));
            }

            if (cmd.hasOption(stat)) {
                System.setProperty("stat_port", cmd.getOptionValue(stat));
            }
            // The reload comes after every option has been recorded, and printBanner runs only
            // after it, since the banner location is read through AppConfig.
            AppConfig.reload();
            printBanner();

        } catch (ParseException e) {
            helper.printHelp("Usage:", options);
            // The usage text is printed before the parse error is rethrown as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Prints the banner text to standard output; a banner that is not found is skipped, and read
     * errors are only logged, so startup continues in every case handled here.
     */
    private static void printBanner() {
        // Without banner.location the default is a path relative to the working directory, which
        // only exists when running from a source tree.
        String bannerFile = AppConfig.getInstance().getConfigs().getString("banner.location", "src/main/resources/config/banner.txt");
        Path bannerPath = null;
        if (bannerFile.startsWith("classpath:")) {
            try {
                // Drops the ten-character "classpath:" prefix; e.g. "classpath:/config/banner.txt"
                // becomes "/config/banner.txt", resolved from the class path root, while a name
                // without a leading slash is resolved relative to this class's package.
                URL bannerUrl = AppJetty.class.getResource(bannerFile.substring(10));
                if (bannerUrl == null) {
                    LOG.error("Error while reading banner file {}: not found", bannerFile);
                    return;
                }
                URI uri = bannerUrl.toURI();
                // a resource in a jar needs a zip file system; one in a class directory is on the default file system
                if (!"file".equals(uri.getScheme())) {
                    // Creating the file system registers it for this URI so that Paths.get on the
                    // next line can resolve it.
                    FileSystems.newFileSystem(uri, Collections.emptyMap());
                }
                bannerPath = Paths.get(uri);
            } catch (URISyntaxException | IOException e) {
                LOG.error("Error while reading banner file {}", e.getMessage());
                return;
            }
        } else {
            bannerPath = Paths.get(bannerFile);
        }
        // A path that does not exist prints nothing and logs nothing, unlike a missing class path
        // resource, which is logged above.
        if (Files.exists(bannerPath)) {
            try {
                // Reads the whole file as UTF-8 text in one step.
                System.out.println(Files.readString(bannerPath));
            } catch (IOException e) {
                LOG.error("Error while reading banner file {}", e.getMessage());
            }
        }
    }


}
