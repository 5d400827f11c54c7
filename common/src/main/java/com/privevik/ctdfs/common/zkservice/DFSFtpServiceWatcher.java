/*
 * A single shared watcher for the ftp service that turns ZooKeeper notifications into log lines
 * and, for some of them, calls back into the static helpers of ZKServiceWatcher.
 * getDFSFtpServiceWatcher builds the one instance on its first call and keeps the service type and
 * root znode given then. process branches on the connection state first and then on the event
 * type. Data and child changes re-read the node through getData or getChildZNodes, passing the
 * singleton so it is registered again as the watcher. Expired calls create, and Disconnected calls
 * delete.
 */
package com.privevik.ctdfs.common.zkservice;

import java.util.List;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName DFSFtpServiceWatcher
 * @Description ftp服务Watcher监听
 */
public class DFSFtpServiceWatcher extends ZKServiceWatcher {

    private static final Logger LOG = LoggerFactory.getLogger(DFSFtpServiceWatcher.class);

    // zk服务类型
    private String serviceType;

    // ftp服务根节点
    private String serviceRootZNode;

    /**
     * volatile is what makes the double-checked locking below publish a fully constructed instance
     * to threads that skip the lock.
     */
    private static volatile DFSFtpServiceWatcher dfsFtpServiceWatcher = null;

    // 私有化构造函数
    private DFSFtpServiceWatcher(String serviceType, String serviceRootZNode) {
        // Only the first caller's values are kept, because later calls to getDFSFtpServiceWatcher
        // return the existing instance and ignore their arguments.
        this.serviceType = serviceType;
        this.serviceRootZNode = serviceRootZNode;
    }

    /**
     * These overrides return this class's own fields, which the base helpers read through
     * listener.getServiceType and getServiceRootZNode; the base class's private fields of the same
     * names are never assigned there.
     */
    @Override
    public String getServiceType() {
        return serviceType;
    }

    @Override
    public String getServiceRootZNode() {
        return serviceRootZNode;
    }

    // 获取服务单实例：采用双层判断的方式，既保证多线程访问时的安全性，也保证单例的较高效率
    public static DFSFtpServiceWatcher getDFSFtpServiceWatcher(String serviceType, String serviceRootZNode) {
        // The unlocked check avoids synchronizing once the instance exists; the inner check stops
        // a second construction by a thread that waited on the lock while another created it.
        if (dfsFtpServiceWatcher == null) {
            synchronized (DFSFtpServiceWatcher.class) {
                if (dfsFtpServiceWatcher == null) {
                    dfsFtpServiceWatcher = new DFSFtpServiceWatcher(serviceType, serviceRootZNode);
                }
            }
        }
        return dfsFtpServiceWatcher;
    }

    @Override
    public void process(WatchedEvent watchedEvent) throws Exception {
        LOG.info("进入WatchedEvent process流程【客户端收到通知后的响应流程】");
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

        // States other than the four tested here, and event types under SyncConnected other than
        // the five tested, fall through without any action.
        if (state == Watcher.Event.KeeperState.SyncConnected) {
            // 客户端连接成功
            if (eventType == Watcher.Event.EventType.None) {
                LOG.info("ftp服务与Zookeeper服务器建立ZK会话成功！");
            } else if (eventType == Watcher.Event.EventType.NodeCreated) {
                // 节点创建成功
                LOG.info("ftp服务节点[" + eventPath + "]" + "创建成功！");
            } else if (eventType == Watcher.Event.EventType.NodeDeleted) {
                // 节点删除成功
                LOG.info("ftp服务节点[" + eventPath + "]" + "删除成功！");
            } else if (eventType == Watcher.Event.EventType.NodeDataChanged) {
                // 节点数据发生变化
                LOG.info("ftp服务节点[" + eventPath + "]" + "数据发生变化！");
                // getData registers this watcher again through checkExists and returns "" when the
                // node is missing or the read fails.
                String ftpZNodeData = ZKServiceWatcher.getData(eventPath, dfsFtpServiceWatcher);
                LOG.info("ftp服务节点数据[" + ftpZNodeData + "]");
            } else if (eventType == Watcher.Event.EventType.NodeChildrenChanged) {
                // 子节点的增加或删除
                LOG.info("ftp服务节点[" + eventPath + "]子节点列表变更");
                // 获取子节点列表
                List<String> ftpZNodeChildren = ZKServiceWatcher.getChildZNodes(eventPath, dfsFtpServiceWatcher);
                // Children a and b give the text "[a] [b] "; an empty list, which is also what
                // getChildZNodes returns on failure, gives an empty pair of brackets in the log.
                StringBuilder childBuilder = new StringBuilder();
                for (String child : ftpZNodeChildren) {
                    childBuilder.append("[").append(child).append("] ");
                }
                LOG.info("ftp服务节点[" + eventPath + "]" + "子节点列表[" + childBuilder.toString() + "]");
            }
        } else if (state == Watcher.Event.KeeperState.AuthFailed) {
            // 认证失败
            LOG.info("认证失败,ftp服务于Zookeeper服务器建立ZK会话失败！");
        } else if (state == Watcher.Event.KeeperState.Expired) {
            // 连接超时
            LOG.info("ftp服务与Zookeeper服务器会话超时,重新建立连接");
            // create watches the children of the root znode and makes an ephemeral node at
            // eventPath only if none exists; its exception propagates out of process.
            ZKServiceWatcher.create(eventPath, dfsFtpServiceWatcher);
        } else if (state == Watcher.Event.KeeperState.Disconnected) {
            // 与ZK服务器断开连接
            LOG.info("ftp服务与Zookeeper服务器会话断开");
            // delete removes the node at eventPath only if it still exists, and its exception also
            // propagates out of process.
            ZKServiceWatcher.delete(eventPath, dfsFtpServiceWatcher);
        }
    }
}
