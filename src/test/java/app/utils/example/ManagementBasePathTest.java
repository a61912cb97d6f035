/*
 * Moves the management endpoints under /management with fixed credentials. It checks that health
 * answers only there, still behind basic authentication, and that the JAX-RS service keeps
 * answering at /services on the same port.
 */
package app.utils.example;

import static app.utils.server.TestSupport.basicAuth;
import static app.utils.server.TestSupport.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.utils.server.TestSupport;

import org.junit.jupiter.api.Test;

class ManagementBasePathTest {

    @Test
    void managementEndpointsAnswerUnderTheirBasePathBesideServices() throws Exception {
        int port = TestSupport.freePort();
        System.setProperty("management.server.base-path", "/management");
        System.setProperty("security.user.name", "admin");
        System.setProperty("security.user.password", "secret");
        ExampleService.start(new String[]{"--server_port", "" + port, "--context_param", "server.host=localhost"});
        String url = "http://localhost:" + port;
        String auth = basicAuth("admin", "secret");

        assertEquals("{\"status\":\"UP\"}", get(url + "/management/health", "Authorization", auth).body());
        assertEquals(401, get(url + "/management/health").statusCode());
        // The root /health gives 404, because only paths under the base path reach the management
        // context.
        assertEquals(404, get(url + "/health", "Authorization", auth).statusCode());
        assertEquals("Hello from AppJetty", get(url + "/services/hello").body());
    }
}
