/*
 * Tests AppJetty's TLS setup against a self-signed PKCS12 key store that the JDK keytool creates
 * once for the class. Before each test, the TLS, host, port and credential settings are written as
 * system properties and AppConfig is reloaded. So every test starts from the same configuration
 * and may then change single properties. The same store is set as the JVM trust store, which lets
 * the TestSupport client accept the server's certificate over https. The tests cover the CXF
 * engine, extra CXF ports, a plain Jetty server and the Camel SSL context.
 */
package app.utils.server;

import static app.utils.server.TestSupport.basicAuth;
import static app.utils.server.TestSupport.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.utils.config.AppConfig;

import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.support.jsse.SSLContextParameters;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TlsTest {
    /**
     * Path of the generated key store. It is set once in createKeyStore and read by the tests and
     * by enableTls.
     */
    private static String keyStore;

    @BeforeAll
    static void createKeyStore(@TempDir Path dir) throws Exception {
        keyStore = dir.resolve("server.p12").toString();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        // keytool must exit with 0. The SAN dns:localhost matches the host the tests call, and the
        // store and the key share the password "changeit", which the settings below also use.
        assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "app", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore,
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor());
        // the test client trusts the server's own certificate
        System.setProperty("javax.net.ssl.trustStore", keyStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @BeforeEach
    void enableTls() throws Exception {
        System.setProperty("security.require-ssl", "true");
        System.setProperty("server.ssl.key-store", keyStore);
        System.setProperty("server.ssl.key-store-password", "changeit");
        System.setProperty("server.ssl.key-store-type", "PKCS12");
        System.setProperty("server.ssl.key-store-alias", "app");
        System.setProperty("server.host", "localhost");
        // Each test gets a new free port, so servers started by earlier tests in the class cannot
        // collide with it.
        System.setProperty("server.port", "" + TestSupport.freePort());
        System.setProperty("security.user.name", "admin");
        System.setProperty("security.user.password", "secret");
        // reload makes AppConfig read all the system properties set above.
        AppConfig.reload();
    }

    @Test
    void cxfEngineServesManagementEndpointsOverTls() throws Exception {
        Bus bus = BusFactory.getDefaultBus();
        JettyHTTPServerEngine serverEngine = AppJetty.createServer(bus);
        ServletContextHandler servletContext = new ServletContextHandler();
        AppJetty.addMgmtEndpoints(serverEngine, servletContext, false);
        AppJetty.startServer(bus, serverEngine, servletContext);

        // The https URL uses the port the engine reports. The request authenticates with the
        // admin/secret credentials set in enableTls and expects 200.
        String health = "https://localhost:" + serverEngine.getPort() + "/health";
        assertEquals(200, get(health, "Authorization", basicAuth("admin", "secret")).statusCode());
    }

    @Test
    void missingKeyStoreStopsTheCxfEngine() {
        System.setProperty("server.ssl.key-store", keyStore + ".missing");
        AppConfig.reload();
        // A key store path that does not exist is expected to make engine creation fail with a
        // RuntimeException whose cause is NoSuchFileException.
        assertInstanceOf(NoSuchFileException.class,
                assertThrows(RuntimeException.class, () -> AppJetty.createServer(BusFactory.getDefaultBus())).getCause());
    }

    @Test
    void furtherCxfPortsGetTls() throws Exception {
        Bus bus = BusFactory.getDefaultBus();
        int port = TestSupport.freePort();
        AppJetty.addSSLSupport(bus, port);
        // After addSSLSupport for a port, an engine that the bus's factory creates for that port
        // and the https protocol is expected to carry TLS server parameters.
        assertNotNull(bus.getExtension(JettyHTTPServerEngineFactory.class)
                .createJettyHTTPServerEngine("localhost", port, "https").getTlsServerParameters());
    }

    @Test
    void plainJettyServerGetsHttpsConnector() throws Exception {
        Server server = AppJetty.createServer();
        AppJetty.addSSLSupport(server);
        ServletContextHandler servletContext = new ServletContextHandler();
        // A LivenessServlet given a null Camel context is expected to answer UP here.
        AppJetty.addServlet(servletContext, new LivenessServlet(null), "health", false);
        server.setHandler(servletContext);
        server.start();
        try {
            assertEquals("{\"status\":\"UP\"}", get("https://localhost:" + System.getProperty("server.port") + "/health").body());
        } finally {
            // The server is stopped in the finally block, so its port is released even when the
            // assertion fails.
            server.stop();
        }
    }

    @Test
    void camelSslContextComesFromTheSameKeyStoreOnlyWithTls() throws Exception {
        SSLContextParameters parameters = AppJetty.buildSSLContext();
        // With TLS required, the parameters built from the same key store settings must give a
        // usable SSLContext for a Camel context.
        assertNotNull(parameters.createSSLContext(new DefaultCamelContext()));

        System.setProperty("security.require-ssl", "false");
        AppConfig.reload();
        // When security.require-ssl is false, buildSSLContext returns null, so its callers must
        // handle having no SSL context.
        assertNull(AppJetty.buildSSLContext());
    }
}
