/*
 * Holds the Prometheus registries for one context: a single registry for file-system gauges and
 * one client registry per mount point, created lazily.
 */
package com.privevik.ctdfs.core.trash.metrics;

import io.prometheus.client.CollectorRegistry;

import java.util.HashMap;
import java.util.Map;

public class MetricsContext {
    // Map<mountPoint,CollectorRegistry>;
    private Map<String, CollectorRegistry> clientCollectorRegistryMap = new HashMap<String, CollectorRegistry>();
    private CollectorRegistry fsCollectorRegistry = new CollectorRegistry();

    /**
     * Creates a registry on the first request for a mount point and returns that same instance
     * afterwards, so all client metrics for a mount collect in one registry.
     */
    public CollectorRegistry getClientCollectorRegistry(String mountPoint){
        CollectorRegistry clientCollectorRegistry = clientCollectorRegistryMap.get(mountPoint);
        if( clientCollectorRegistry == null){
            clientCollectorRegistryMap.put(mountPoint, new CollectorRegistry());
        }
        return clientCollectorRegistryMap.get(mountPoint);
    }

    public CollectorRegistry getFSCollectorRegistry() {
        return fsCollectorRegistry;
    }
}
