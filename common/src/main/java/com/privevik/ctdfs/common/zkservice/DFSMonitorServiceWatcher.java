/*
 * A single shared watcher for the monitor service that logs ZooKeeper connection states and node
 * events and re-reads data or child lists when they change. It follows the same branching as the
 * ftp and rest watchers, but its constructor takes no arguments and it does not override
 * getServiceType or getServiceRootZNode, so the helpers it calls use the getters inherited from
 * ZKServiceWatcher. Expired triggers create and Disconnected triggers delete, both acting on the
 * event's path. It logs through commons-logging instead of slf4j.
 */
package com.privevik.ctdfs.common.zkservice;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * @ClassName DFSMonitorServiceWatcher
 * @Description monitor服务Watcher监听
 */
public class DFSMonitorServiceWatcher extends ZKServiceWatcher {

    private static final Log LOG = LogFactory.getLog(DFSMonitorServiceWatcher.class);

    /**
     * volatile lets the double-checked locking in the getter hand out only a fully constructed
     * instance.
     */
    private static volatile DFSMonitorServiceWatcher dfsMonitorServiceWatcher = null;

    // 私有化构造函数
    private DFSMonitorServiceWatcher() {
    }

    // 获取服务单实例：采用双层判断的方式，既保证多线程访问时的安全性，也保证单例的较高效率
    public static DFSMonitorServiceWatcher getDFSMonitorServiceWatcher() {
        // The first check skips the lock once the instance exists; the second check under the lock
        // stops two threads from each creating one.
        if (dfsMonitorServiceWatcher == null) {
            synchronized (DFSMonitorServiceWatcher.class) {
                if (dfsMonitorServiceWatcher == null) {
                    dfsMonitorServiceWatcher = new DFSMonitorServiceWatcher();
                }
            }
        }
        return dfsMonitorServiceWatcher;
    }

    @Override
    public void process(WatchedEvent watchedEvent) throws Exception {
        // A null event is ignored.
        if (watchedEvent == null) {
            return;
        }
        // 获取事件状态
        Watcher.Event.KeeperState state = watchedEvent.getState();
        // 事件类型
        Watcher.Event.EventType eventType = watchedEvent.getType();
        // 获取操作的节点路径
        String eventPath = watchedEvent.getPath();
        // Unlisted states and event types are ignored.
        if (state == Watcher.Event.KeeperState.SyncConnected) {
            // 客户端连接成功
            if (eventType == Watcher.Event.EventType.None) {
                LOG.info("monitor服务与Zookeeper服务器建立ZK会话成功！");
            } else if (eventType == Watcher.Event.EventType.NodeCreated) {
                // 节点创建成功
                LOG.info("monitor服务节点[" + eventPath + "]" + "创建成功！");
            } else if (eventType == Watcher.Event.EventType.NodeDeleted) {
                // 节点删除成功
                LOG.info("monitor服务节点[" + eventPath + "]" + "删除成功！");
            } else if (eventType == Watcher.Event.EventType.NodeDataChanged) {
                // 节点数据发生变化
                LOG.info("monitor服务节点[" + eventPath + "]" + "数据发生变化！");
                // Passing the singleton makes it the watcher for the next event on this path,
                // since getData registers it through checkExists.
                String monitorZNodeData = ZKServiceWatcher.getData(eventPath, dfsMonitorServiceWatcher);
                LOG.info("monitor服务节点数据[" + monitorZNodeData + "]");
            } else if (eventType == Watcher.Event.EventType.NodeChildrenChanged) {
                // 子节点的增加或删除
                LOG.info("monitor服务节点[" + eventPath + "]子节点列表变更");
                // 子节点信息
                List<String> monitorZNodeChildren = ZKServiceWatcher.getChildZNodes(eventPath, dfsMonitorServiceWatcher);
                // Children x and y are logged as "[x] [y] ".
                StringBuilder childBuilder = new StringBuilder();
                for (String child : monitorZNodeChildren) {
                    childBuilder.append("[").append(child).append("] ");
                }
                LOG.info("monitor服务节点[" + eventPath + "]子节点列表[" + childBuilder.toString() + "]");
            }
        } else if (state == Watcher.Event.KeeperState.AuthFailed) {
            // 认证失败
            LOG.info("认证失败,monitor服务于Zookeeper服务器建立ZK会话失败！");
        } else if (state == Watcher.Event.KeeperState.Expired) {
            // 连接超时
            LOG.info("monitor服务与Zookeeper服务器会话超时,重新建立连接");
            // Any exception from create leaves process through its throws clause.
            ZKServiceWatcher.create(eventPath, dfsMonitorServiceWatcher);
        } else if (state == Watcher.Event.KeeperState.Disconnected) {
            // 与ZK服务器断开连接
            LOG.info("monitor服务与Zookeeper服务器会话断开");
            // delete checks for the node first, so a path that is already gone is only logged.
            ZKServiceWatcher.delete(eventPath, dfsMonitorServiceWatcher);
        }
    }
}
