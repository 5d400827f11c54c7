/*
 * Pushes Prometheus registries to one push gateway chosen from a comma-separated list stored in
 * the "pushgateways" znode under the root znode. The constructor starts a Curator NodeCache on
 * that node. Each change rebuilds the gateway map and then re-selects the current gateway through
 * switchPushGateway. Both push methods send to the current gateway with pushAdd, or log a warning
 * and skip when none is selected. shutdown stops the watch.
 */
package com.privevik.ctdfs.core.metrics;

import com.privevik.ctdfs.common.utils.DateUtils;
import com.privevik.ctdfs.core.common.DFSContext;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.PushGateway;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.utils.ZKPaths;

public class MetricsPusher {
    private static final Log LOG = LogFactory.getLog(MetricsPusher.class);

    private DFSContext dfsContext;
    private String currentPushGateway;
    private Map<String, PushGateway> pushGatewayMap = new HashMap<String, PushGateway>();
    private NodeCache nodeCache;
    private String znode;

    public MetricsPusher(DFSContext dfsContext) throws IOException {
        this.dfsContext = dfsContext;
        znode = ZKPaths.makePath(dfsContext.getRootZNode(), "pushgateways");
        // startup runs from the constructor, so the listener is attached before the cache begins
        // watching.
        nodeCache = new NodeCache(dfsContext.getCuratorFramework(), znode);
        startup();
    }

    /**
     * Watches the push gateway list node and keeps the gateway map in sync with it.
     *
     * @throws IOException
     */
    private void startup() throws IOException {
        NodeCacheListener listener = new NodeCacheListener() {
            @Override
            public void nodeChanged() throws Exception {
                // A fresh map is built and assigned in one step rather than editing pushGatewayMap
                // entry by entry.
                Map<String, PushGateway> map = new HashMap<String, PushGateway>();
                if (nodeCache.getCurrentData() != null) {
                    LOG.info("Node changed: " + nodeCache.getCurrentData().getPath() + "=" + new String(nodeCache.getCurrentData().getData()));
                    String nodeValue = new String(nodeCache.getCurrentData().getData());
                    // Empty tokens are skipped and the others are used as written, without
                    // trimming. For example, "h1:9091,h2:9091," yields two gateways.
                    String[] pushGateways = nodeValue.split(",");
                    for (String token : pushGateways) {
                        if (token == null || token.isEmpty()) {
                            continue;
                        }
                        // Addresses that are still listed keep their existing PushGateway
                        // instance.
                        if (pushGatewayMap.containsKey(token)) {
                            map.put(token, pushGatewayMap.get(token));
                        } else {
                            map.put(token, new PushGateway(token));
                        }
                    }
                    pushGatewayMap = map;

                } else {
                    // A null node clears every gateway, so pushes are skipped until the node
                    // reappears.
                    pushGatewayMap.clear();
                    currentPushGateway = null;
                }
                switchPushGateway();
            }
        };
        nodeCache.getListenable().addListener(listener);
        try {
            nodeCache.start();
        } catch (Exception e) {
            throw new IOException(e);
        }
        LOG.info("=====PushGateWay listener is started.=====");
    }

    public void shutdown() {
        try {
            nodeCache.close();
        } catch (IOException e) {
            LOG.info("=====NodeCache[" + znode + "] stop failed:" + e.getMessage());
        }
    }

    /**
     * Keeps the current gateway if it is still listed and otherwise picks a random one. For
     * example, with current h1 and a new list of h2,h3, the pick is h2 or h3. A fresh pick made
     * when the current gateway is null is always in the map, so the second check keeps it.
     */
    private void switchPushGateway() {
        if (pushGatewayMap == null || pushGatewayMap.isEmpty()) {
            currentPushGateway = null;
        } else {
            if (currentPushGateway == null) {
                currentPushGateway = getRandomPushGateway();
            }
            if (!pushGatewayMap.containsKey(currentPushGateway)) {
                currentPushGateway = getRandomPushGateway();
            }
        }
        LOG.info("PushGateway switched to:" + currentPushGateway);
    }

    private String getRandomPushGateway() {
        if (pushGatewayMap == null || pushGatewayMap.isEmpty()) {
            return null;
        }
        String[] keys = pushGatewayMap.keySet().toArray(new String[]{});
        // The index is drawn uniformly over the current keys.
        return keys[new Random().nextInt(pushGatewayMap.size())];
    }


    public void pushFSMetrics(CollectorRegistry collectorRegistry) throws IOException {
        if (currentPushGateway != null) {
            PushGateway pushGateway = pushGatewayMap.get(currentPushGateway);
            // pushAdd posts under job "dfs_fs" and replaces only the metrics with the same name in
            // that group.
            pushGateway.pushAdd(collectorRegistry, "dfs_fs");
        } else {
            LOG.warn("skip pushFSMetrics(),no PushGateway configed.");
        }
    }

    public void pushClientMetrics(CollectorRegistry collectorRegistry) throws IOException {
        if (currentPushGateway != null) {
            PushGateway pushGateway = pushGatewayMap.get(currentPushGateway);
            // The instance grouping key joins the host name and the process start time formatted
            // as yyyyMMddHHmmss, so each process start pushes to its own group.
            pushGateway.pushAdd(collectorRegistry, "dfs_client", Collections.singletonMap("instance", "dfs_" + DFSContext.getHostName() + "_" + DateUtils.toString(dfsContext.getStartTime(), "yyyyMMddHHmmss")));
        } else {
            LOG.warn("skip pushClientMetrics(),no PushGateway configed.");
        }
    }
}
