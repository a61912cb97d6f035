package app.utils.server;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.Bus;
import org.apache.cxf.transport.http_jetty.JettyHTTPHandler;
import org.eclipse.jetty.http.pathmap.PathSpecGroup;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * CXF Jetty handler that hands the requests under the management base path to the management servlet context
 * (its security handler, filters and servlets), so the endpoints answer on the same port as the JAX-RS services
 */
public class ManagementEndpointsHTTPHandler extends JettyHTTPHandler {
    private final ServletContextHandler mgmtContext;

    public ManagementEndpointsHTTPHandler(Bus bus, ServletContextHandler servletContext, String mgmtContextPath) {
        super(bus);
        this.mgmtContext = servletContext;
        // Set here so the path is in place before doStart starts the context.
        mgmtContext.setContextPath(mgmtContextPath);
    }

    @Override
    protected void doStart() throws Exception {
        // The context must know the server before it starts.
        mgmtContext.setServer(getServer());
        // started on a thread of its own: started within the engine's context, it would take that as its outer scope
        ExecutorService starter = Executors.newSingleThreadExecutor();
        try {
            starter.submit(() -> {
                mgmtContext.start();
                return null;
            }).get();
        } finally {
            starter.shutdown();
        }
        super.doStart();
    }

    @Override
    protected void doStop() throws Exception {
        // Stops in the reverse order of doStart.
        super.doStop();
        mgmtContext.stop();
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // A base path of "/" becomes "", so every target is looked up in full. With "/management",
        // "/management/health" is looked up as "/health". "/management" alone, without the slash,
        // does not match.
        String contextPath = "/".equals(mgmtContext.getContextPath()) ? "" : mgmtContext.getContextPath();
        // paths that only the default servlet maps are left to the other handlers of the engine
        if (target.startsWith(contextPath + "/") && mgmtContext.getServletHandler()
                .getMappedServlet(target.substring(contextPath.length())).getPathSpec().getGroup() != PathSpecGroup.DEFAULT) {
            mgmtContext.handle(target, baseRequest, request, response);
        }
    }
}
