/*
 * Pushes Prometheus registries to a Pushgateway chosen from a list kept in a ZooKeeper node under
 * the context's root znode. A Curator NodeCache listener rebuilds the address-to-gateway map
 * whenever the node changes. It then picks the current gateway, keeping it if it is still listed
 * and otherwise choosing one at random. Both push methods send to that current gateway, and they
 * only log when none is set, as happens until the listener has seen node data. shutdown() closes
 * the cache so no further updates arrive.
 */
package com.privevik.ctdfs.core.trash.metrics;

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
        this.znode = ZKPaths.makePath(dfsContext.getRootZNode(), "pushgateways");
        this.nodeCache = new NodeCache(dfsContext.getCuratorFramework(), znode);
        startup();
    }

    private void startup() throws IOException {
        NodeCacheListener listener = new NodeCacheListener() {
            public void nodeChanged() throws Exception {
                Map<String, PushGateway> map = new HashMap<String, PushGateway>();
                if (nodeCache.getCurrentData() != null) {
                    LOG.info("Node changed: " + nodeCache.getCurrentData().getPath() + "=" + new String(nodeCache.getCurrentData().getData()));
                    String nodeValue = new String(nodeCache.getCurrentData().getData());
                    // Node data is a comma-separated list of gateway addresses; e.g.
                    // "a:9091,,b:9091" yields two gateways, since empty tokens are skipped, and
                    // tokens are not trimmed.
                    String[] tokens = nodeValue.split(",");
                    for (String token : tokens) {
                        if (token == null || token.isEmpty())
                            continue;
                        // A known address keeps its existing PushGateway object and only a new
                        // address gets a new one, while any address no longer listed drops out
                        // when the map is replaced.
                        if (pushGatewayMap.containsKey(token)) {
                            map.put(token, pushGatewayMap.get(token));
                        } else {
                            map.put(token, new PushGateway(token));
                        }
                    }
                    pushGatewayMap = map;
                } else {
                    // A missing node clears all gateways, which turns pushing off.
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
            // NodeCache.start declares a plain Exception, and wrapping it keeps the constructor's
            // IOException signature.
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

    private void switchPushGateway() {
        if (pushGatewayMap == null || pushGatewayMap.isEmpty()) {
            currentPushGateway = null;
        } else {
            // The current gateway is kept while it stays listed; e.g. current a with the new list
            // {a,c} stays a, while the list {b,c} picks b or c at random.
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
        if (pushGatewayMap != null && !pushGatewayMap.isEmpty()) {
            Random random = new Random();
            String[] keys = pushGatewayMap.keySet().toArray(new String[0]);
            return keys[random.nextInt(pushGatewayMap.size())];
        } else {
            return null;
        }
    }

    public void pushFSMetrics(CollectorRegistry collectorRegistry) throws IOException {
        if (currentPushGateway != null) {
            PushGateway pushGateway = pushGatewayMap.get(currentPushGateway);
            // The push uses job "dfs_fs" with no further grouping key, so every process pushing FS
            // metrics to this gateway lands in the same group.
            pushGateway.pushAdd(collectorRegistry, "dfs_fs");
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("skip pushFSMetrics(),no PushGateway configed.");
            }
        }
    }

    public void pushClientMetrics(CollectorRegistry collectorRegistry) throws IOException {
        if (currentPushGateway != null) {
            PushGateway pushGateway = pushGatewayMap.get(currentPushGateway);
            // The instance label is "dfs_" plus the host name and the context start time formatted
            // as yyyyMMddHHmmss, so each running process pushes its client metrics into its own
            // group.
            pushGateway.pushAdd(collectorRegistry, "dfs_client", Collections.singletonMap("instance", "dfs_" + DFSContext.getHostName() + "_" + DateUtils.toString(dfsContext.getStartTime(), "yyyyMMddHHmmss")));
        } else {
            LOG.warn("skip pushClientMetrics(),no PushGateway configed.");
        }
    }
}
