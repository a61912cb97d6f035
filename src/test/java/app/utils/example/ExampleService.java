/*
 * Shows the start-up order a service on AppJetty follows. It parses the command line, creates
 * credentials, and builds the engine and JMX management on the CXF bus. It then starts Camel, adds
 * management endpoints and optional token filters to a servlet context, publishes a JAX-RS
 * resource and starts the server. start returns the running engine so tests can drive it, while
 * main blocks until shutdown.
 */
package app.utils.example;

import app.utils.config.AppConfig;
import app.utils.config.ServerConfig;
import app.utils.server.AppJetty;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example microservice main: what a service built on AppJetty does to start, and no more
 */
public class ExampleService {

    /**
     * A small JAX-RS resource published beside the management endpoints
     */
    @Path("/hello")
    public static class HelloResource {
        @GET
        @Produces("text/plain")
        public String hello() {
            return "Hello from AppJetty";
        }
    }

    public static void main(String[] args) throws Exception {
        JettyHTTPServerEngine serverEngine = start(args);
        // returns when POST /shutdown stops the server
        serverEngine.getServer().join();
        // Runs only once the server has stopped, releasing the default CXF bus as well.
        BusFactory.getDefaultBus().shutdown(true);
    }

    public static JettyHTTPServerEngine start(String[] args) throws Exception {
        AppJetty.parseCmdLineAndPrintBanner(args);
        // Runs before any endpoint is secured; the tests read the resulting credentials from
        // security.user.name and security.user.password.
        AppJetty.generateUserNameAndPassword();

        Bus bus = BusFactory.getDefaultBus();
        JettyHTTPServerEngine serverEngine = AppJetty.createServer(bus);
        AppJetty.addJmxManagement(bus);

        CamelContext camelContext = new DefaultCamelContext();
        camelContext.addRoutes(new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:ping").log("ping");
            }
        });
        // Camel starts before the endpoints exist, so /ready reports UP from the first request.
        camelContext.start();

        ServletContextHandler servletContext = new ServletContextHandler();
        AppJetty.addMgmtEndpoints(camelContext, serverEngine, servletContext, true);
        // token guards, when their keys are set (with management.endpoints.secured=false: both use Authorization)
        if (AppConfig.getString("validation.endpoint") != null) {
            AppJetty.addLegacyOIDCViaFilter(servletContext, "/info");
        }
        if (AppConfig.getString("spring.security.oauth2.resourceserver.jwt.public-key-location") != null) {
            AppJetty.addJWTAuthorizationViaFilter(servletContext, "/info");
        }

        JAXRSServerFactoryBean jaxrsServer = new JAXRSServerFactoryBean();
        jaxrsServer.setBus(bus);
        jaxrsServer.setResourceClasses(HelloResource.class);
        jaxrsServer.setAddress(String.format("%s://%s:%d%s", ServerConfig.getProtocol(), ServerConfig.getHost(),
                ServerConfig.getPort(), ServerConfig.getServletContextPath()));
        jaxrsServer.create();

        // Starting comes last, after every servlet, filter and JAX-RS endpoint is registered.
        AppJetty.startServer(bus, serverEngine, servletContext);
        return serverEngine;
    }
}
