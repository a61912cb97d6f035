/*
 * Reports service health as JSON, mapping the state of an optional CamelContext to 200 UP or 503
 * DOWN. The static writeJson also serves the shutdown and info servlets for their bodies.
 */
package app.utils.server;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.camel.CamelContext;
import org.json.simple.JSONObject;

/**
 * Health endpoint: {"status":"UP"}, or 503 {"status":"DOWN"} when the CamelContext is stopped
 */
public class LivenessServlet extends HttpServlet {
    protected final transient CamelContext camelContext;

    public LivenessServlet(CamelContext camelContext) {
        this.camelContext = camelContext;
    }

    protected boolean isUp() {
        // With no CamelContext the service counts as up; with one, any state in which isStopped is
        // false counts as up, which is looser than the readiness check.
        return camelContext == null || !camelContext.isStopped();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        boolean up = isUp();
        writeJson(resp, up ? HttpServletResponse.SC_OK : HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                Map.of("status", up ? "UP" : "DOWN"));
    }

    /**
     * Writes the given map as a JSON response
     */
    public static void writeJson(HttpServletResponse resp, int status, Map<String, ?> body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json");
        // Status and content type are set before the writer is obtained and written, since they
        // must precede the body.
        resp.getWriter().write(JSONObject.toJSONString(body));
    }
}
