/*
 * Starts one plain Jetty Server on a free port for the whole class and checks its endpoints over
 * HTTP. It holds a CXF JAX-RS servlet, the cross-origin filter, and health and readiness servlets.
 * The server and its base URL are static fields shared by all the tests, so start() runs before
 * any test and stop() runs after all of them.
 */
package app.utils.server;

import static app.utils.server.TestSupport.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.utils.config.AppConfig;
import app.utils.example.ExampleService;

import java.net.http.HttpHeaders;

import org.apache.camel.CamelContext;
import org.apache.camel.impl.DefaultCamelContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlainJettyTest {
    private static Server server;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        int port = TestSupport.freePort();
        // The port is passed in as a system property, and reload makes AppConfig read it before
        // createServer is called.
        System.setProperty("server.port", "" + port);
        AppConfig.reload();
        server = AppJetty.createServer();
        ServletContextHandler servletContext = new ServletContextHandler();
        AppJetty.addCxfJaxRSServlet(servletContext, ExampleService.HelloResource.class.getName());
        AppJetty.addCrossOriginFilter(servletContext);
        // The Camel context is started and then stopped at once, so the health and readiness
        // servlets get a stopped context, which the last test expects to be reported as DOWN.
        CamelContext stopped = new DefaultCamelContext();
        stopped.start();
        stopped.stop();
        AppJetty.addServlet(servletContext, new LivenessServlet(stopped), "health", false);
        AppJetty.addServlet(servletContext, new ReadinessServlet(stopped), "ready", false);
        server.setHandler(servletContext);
        server.start();
        url = "http://localhost:" + port;
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void servesJaxRsResourceUnderServletContextPath() throws Exception {
        // The resource answers under /services, which is the path the CXF servlet is expected to
        // be mapped to.
        assertEquals("Hello from AppJetty", get(url + "/services/hello").body());
    }

    @Test
    void crossOriginRequestsAreAllowedWithoutCredentials() throws Exception {
        HttpHeaders headers = get(url + "/services/hello", "Origin", "http://client.test").headers();
        assertEquals("http://client.test", headers.firstValue("Access-Control-Allow-Origin").orElse(null));
        // The request's Origin is echoed back but no Allow-Credentials header is sent, which under
        // CORS means credentialed cross-origin requests are not allowed.
        assertTrue(headers.firstValue("Access-Control-Allow-Credentials").isEmpty());
    }

    @Test
    void stoppedCamelContextIsNeitherLiveNorReady() throws Exception {
        for (String endpoint : new String[]{"/health", "/ready"}) {
            // Each endpoint is requested twice: once to check the 503 status code and once to
            // check the DOWN JSON body.
            assertEquals(503, get(url + endpoint).statusCode());
            assertEquals("{\"status\":\"DOWN\"}", get(url + endpoint).body());
        }
    }
}
