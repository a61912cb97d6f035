/*
 * Ties the lifetime of three Micrometer binders to the servlet context. The binders arrive already
 * created, and contextDestroyed closes them when the container tears the context down.
 */
package app.utils.server;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.logging.Log4j2Metrics;

/**
 * Closes the metrics binders that hold resources when the servlet context is destroyed
 */
public class ServletResourceManager implements ServletContextListener {
    private final JvmGcMetrics jvmGcMetrics;
    private final JvmHeapPressureMetrics jvmHeapPressureMetrics;
    private final Log4j2Metrics log4j2Metrics;

    public ServletResourceManager(JvmGcMetrics jvmGcMetrics, JvmHeapPressureMetrics jvmHeapPressureMetrics,
                                  Log4j2Metrics log4j2Metrics) {
        this.jvmGcMetrics = jvmGcMetrics;
        this.jvmHeapPressureMetrics = jvmHeapPressureMetrics;
        this.log4j2Metrics = log4j2Metrics;
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // Closing lets each binder remove what it registered, such as listeners, so nothing
        // outlives the destroyed context.
        jvmGcMetrics.close();
        jvmHeapPressureMetrics.close();
        log4j2Metrics.close();
    }
}
