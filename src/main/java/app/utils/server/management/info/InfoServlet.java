/*
 * Builds the info body on each GET from two parts. First come all configuration keys under the
 * info prefix, with the prefix removed. Then, when a CamelContext was given, a nested camel object
 * follows. The servlet reads AppConfig's shared configuration per request, so a reload shows up
 * without a restart.
 */
package app.utils.server.management.info;

import app.utils.config.AppConfig;
import app.utils.server.LivenessServlet;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.camel.CamelContext;
import org.apache.commons.configuration2.Configuration;

/**
 * Info endpoint: the info.* configuration properties and, when given, the CamelContext's name, version, status and uptime
 */
public class InfoServlet extends HttpServlet {
    private final transient CamelContext camelContext;

    public InfoServlet(CamelContext camelContext) {
        this.camelContext = camelContext;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> info = new LinkedHashMap<>();
        // subset removes the prefix, so info.app.name appears in the JSON as app.name.
        Configuration infoConfig = AppConfig.getInstance().getConfigs().subset("info");
        for (Iterator<String> keys = infoConfig.getKeys(); keys.hasNext(); ) {
            String key = keys.next();
            // For a key that holds several values, getString yields only the first.
            info.put(key, infoConfig.getString(key));
        }
        if (camelContext != null) {
            Map<String, Object> camel = new LinkedHashMap<>();
            camel.put("name", camelContext.getName());
            camel.put("version", camelContext.getVersion());
            // The status enum's name, such as Started, is written as a plain string.
            camel.put("status", camelContext.getStatus().name());
            camel.put("uptime", camelContext.getUptime());
            info.put("camel", camel);
        }
        LivenessServlet.writeJson(resp, HttpServletResponse.SC_OK, info);
    }
}
