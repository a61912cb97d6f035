package app.utils.server;

import org.apache.camel.CamelContext;

/**
 * Readiness endpoint: UP when there is no CamelContext or it is started, else 503 DOWN
 */
public class ReadinessServlet extends LivenessServlet {

    public ReadinessServlet(CamelContext camelContext) {
        super(camelContext);
    }

    @Override
    protected boolean isUp() {
        // Unlike liveness, a context that is still starting reports DOWN.
        return camelContext == null || camelContext.isStarted();
    }
}
