/*
 * Starts the example service on a free port and checks it over real HTTP. Each management endpoint
 * must refuse anonymous calls and accept the configured credentials. Bodies must carry the
 * expected status, info, metrics and JMX data. The JAX-RS service must answer without credentials,
 * and POST /shutdown must close the port.
 */
package app.utils.example;

import static app.utils.server.TestSupport.basicAuth;
import static app.utils.server.TestSupport.get;
import static app.utils.server.TestSupport.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import app.utils.config.AppConfig;
import app.utils.server.TestSupport;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExampleServiceTest {

    @Test
    void servesManagementEndpointsBesideServicesUntilShutdown() throws Exception {
        int port = TestSupport.freePort();
        // Adding shutdown to the list exposes POST /shutdown, which the default list omits.
        System.setProperty("management.endpoints.web.exposure.include", "info,health,jolokia,prometheus,shutdown");
        System.setProperty("info.app.name", "example");
        // --context_param sets server.host so the service binds to localhost, matching the URL
        // used below.
        ExampleService.start(new String[]{"--server_port", "" + port, "--context_param", "server.host=localhost"});
        String url = "http://localhost:" + port;
        // The credentials are read back from the configuration rather than fixed in the test.
        String auth = basicAuth(AppConfig.getString("security.user.name"), AppConfig.getString("security.user.password"));

        for (String endpoint : List.of("/health", "/ready", "/info", "/prometheus", "/jolokia/version")) {
            // Each endpoint must refuse an anonymous call with 401 and accept the same call
            // carrying credentials.
            assertEquals(401, get(url + endpoint).statusCode(), endpoint);
            assertEquals(200, get(url + endpoint, "Authorization", auth).statusCode(), endpoint);
        }
        assertEquals("{\"status\":\"UP\"}", get(url + "/health", "Authorization", auth).body());
        assertEquals("{\"status\":\"UP\"}", get(url + "/ready", "Authorization", auth).body());
        String info = get(url + "/info", "Authorization", auth).body();
        // info.app.name shows up as app.name because the info prefix is stripped, and Started is
        // the Camel status name.
        assertTrue(info.contains("\"app.name\":\"example\"") && info.contains("\"status\":\"Started\""));
        String metrics = get(url + "/prometheus", "Authorization", auth).body();
        // Requires both a JVM memory metric and a metric named after a JMX memory MBean attribute
        // in the same scrape.
        assertTrue(metrics.contains("jvm_memory_used_bytes") && metrics.contains("java_lang_Memory_HeapMemoryUsage"));
        // addJmxManagement puts the CXF bus on the platform MBean server
        assertTrue(get(url + "/jolokia/search/org.apache.cxf:type=Bus,*", "Authorization", auth).body()
                .contains("org.apache.cxf:bus.id="));
        assertEquals("Hello from AppJetty", get(url + "/services/hello").body());

        assertEquals(401, send("POST", url + "/shutdown").statusCode());
        assertEquals(200, send("POST", url + "/shutdown", "Authorization", auth).statusCode());
        // Polls every 200 ms for up to 10 seconds, because the server stops on another thread and
        // may still answer briefly. An IOException means the port is closed, and the test passes.
        for (long deadline = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < deadline; Thread.sleep(200)) {
            try {
                get(url + "/services/hello");
            } catch (IOException stopped) {
                return;
            }
        }
        fail("the port still answers after POST /shutdown");
    }
}
