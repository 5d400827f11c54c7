/*
 * Holds the Prometheus registries: one shared registry for filesystem gauges and one registry per
 * mount point for client metrics, created on demand.
 */
package com.privevik.ctdfs.core.metrics;

import io.prometheus.client.CollectorRegistry;

import java.util.HashMap;
import java.util.Map;

public class MetricsContext {
    private Map<String, CollectorRegistry> clientCollectorRegistryMap = new HashMap<String, CollectorRegistry>();

    private CollectorRegistry fsCollectorRegistry = new CollectorRegistry();

    /**
     * Creates the registry on the first request for a mount and returns that same instance on
     * later calls.
     */
    public CollectorRegistry getClientCollectorRegistry(String mountPoint) {
        CollectorRegistry clientCollectorRegistry = clientCollectorRegistryMap.get(mountPoint);
        if (clientCollectorRegistry == null) {
            clientCollectorRegistryMap.put(mountPoint, new CollectorRegistry());
        }
        return clientCollectorRegistryMap.get(mountPoint);
    }

    public CollectorRegistry getFSCollectorRegistry() {
        return fsCollectorRegistry;
    }
}
