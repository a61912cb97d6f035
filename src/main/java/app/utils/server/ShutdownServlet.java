/*
 * Handles POST by replying 200 with a JSON message first, then stopping the CamelContext, if there
 * is one, and after it the engine's Jetty server. The stopping runs on a separate thread named
 * shutdown.
 */
package app.utils.server;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.camel.CamelContext;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shutdown endpoint: answers, then stops the CamelContext (if any) and the Jetty server of the engine
 */
public class ShutdownServlet extends HttpServlet {
    private static final Logger LOG = LoggerFactory.getLogger(ShutdownServlet.class);

    private final transient CamelContext camelContext;
    private final transient JettyHTTPServerEngine serverEngine;

    public ShutdownServlet(CamelContext camelContext, JettyHTTPServerEngine serverEngine) {
        this.camelContext = camelContext;
        this.serverEngine = serverEngine;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LivenessServlet.writeJson(resp, HttpServletResponse.SC_OK, Map.of("message", "Shutting down, bye..."));
        // Flushing commits status and body to the client now, before the server the response
        // travels through begins to stop.
        resp.flushBuffer();
        // stop outside of the request thread, so the answer is sent first
        new Thread(() -> {
            LOG.warn("Shutdown requested");
            try {
                if (camelContext != null) {
                    camelContext.stop();
                }
                // Stopping the server releases the port and lets a thread blocked in Server.join,
                // such as the example's main, return.
                serverEngine.getServer().stop();
            } catch (Exception e) {
                // Failures are only logged, because the response has already been sent and cannot
                // carry them.
                LOG.error("Shutdown failed", e);
            }
        }, "shutdown").start();
    }
}
