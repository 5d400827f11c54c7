/*
 * Runs ZKServiceWatcher for the rest and ftp service types against the local cluster's ZooKeeper:
 * node create, write, read, child listing and delete under each service root, then synthetic
 * WatchedEvents fed straight into process. Log lines from process are caught by attaching a log4j
 * appender to the logger named after the watcher's runtime class. The effect of connection-state
 * events is checked by looking for the node through a Curator client.
 */
package com.privevik.ctdfs.common.zkservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privevik.ctdfs.common.ClusterTests;
import com.privevik.ctdfs.common.utils.ZKUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.junit.Test;

public class ZKServiceWatcherTest {

    /**
     * Collects the messages logged to the given class's logger while the action runs; the appender
     * is removed in finally so it doesn't keep collecting after a failure.
     */
    private static List<String> capture(Class<?> watcherClass, Runnable action) {
        final List<String> lines = Collections.synchronizedList(new ArrayList<>());
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                lines.add(String.valueOf(event.getMessage()));
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        Logger logger = Logger.getLogger(watcherClass);
        // Set to INFO so info messages reach the appender whatever level the logging configuration
        // gives this logger.
        logger.setLevel(Level.INFO);
        logger.addAppender(appender);
        try {
            action.run();
        } finally {
            logger.removeAppender(appender);
        }
        return lines;
    }

    /**
     * Rethrows the checked exceptions from process unchecked, so the call fits inside the Runnable
     * passed to capture.
     */
    private static void process(ZKServiceWatcher watcher, EventType type, KeeperState state, String path) {
        try {
            watcher.process(new WatchedEvent(type, state, path));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void restAndFtpServiceNodes() throws Exception {
        ClusterTests.cluster();
        CuratorFramework zk = ZKUtils.getCuratorFramework();
        // Each entry is the service type, its root path, and the prefix the watcher puts in its
        // log messages.
        for (String[] service : new String[][]{{"DFSRestService", "/ctdfs/services/rest", "rest"},
                {"DFSFtpService", "/ctdfs/services/ftp", "ftp"}}) {
            String root = service[1];
            zk.create().creatingParentsIfNeeded().forPath(root);
            ZKServiceWatcher watcher = ZKServiceWatcher.getZKServiceWatcher(service[0], root);
            assertEquals(service[0], watcher.getServiceType());
            String node = root + "/host1";

            assertEquals(node, ZKServiceWatcher.create(node, watcher));
            // A second create on an existing node returns null instead of the path.
            assertNull(ZKServiceWatcher.create(node, watcher));
            assertTrue(ZKServiceWatcher.writeData(node, "host1:8080".getBytes(), watcher));
            assertEquals("host1:8080", ZKServiceWatcher.getData(node, watcher));
            // Children are listed by name only, without the root prefix.
            assertEquals(Collections.singletonList("host1"), ZKServiceWatcher.getChildZNodes(root, watcher));

            List<String> logged = capture(watcher.getClass(),
                () -> process(watcher, EventType.NodeDataChanged, KeeperState.SyncConnected, node));
            assertTrue(logged.toString(), logged.contains(service[2] + "服务节点数据[host1:8080]"));
            logged = capture(watcher.getClass(),
                () -> process(watcher, EventType.NodeChildrenChanged, KeeperState.SyncConnected, root));
            assertTrue(logged.toString(), logged.contains(service[2] + "服务节点[" + root + "]子节点列表[[host1] ]"));

            // a lost session drops the node, an expired one makes it again
            process(watcher, EventType.None, KeeperState.Disconnected, node);
            assertNull(zk.checkExists().forPath(node));
            // Reading a missing node gives an empty string rather than null.
            assertEquals("", ZKServiceWatcher.getData(node, watcher));
            process(watcher, EventType.None, KeeperState.Expired, node);
            assertNotNull(zk.checkExists().forPath(node));

            ZKServiceWatcher.delete(node, watcher);
            assertNull(zk.checkExists().forPath(node));
            assertTrue(ZKServiceWatcher.getChildZNodes(root, watcher).isEmpty());
        }
    }
}
